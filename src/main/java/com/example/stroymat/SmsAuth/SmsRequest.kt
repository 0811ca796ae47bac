/*
 * Holds the outgoing SMS fields. When SmsService's Gson writes them, SmsRequestSerializer replaces
 * these keys.
 */
package com.example.stroymat.SmsAuth

import com.google.gson.annotations.SerializedName

data class SmsRequest(
    @SerializedName("route") val route: String,
    @SerializedName("from") val from: String,
    @SerializedName("to") val to: String,
    @SerializedName("text") val text: String
)
