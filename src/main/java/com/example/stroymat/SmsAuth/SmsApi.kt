/*
 * Declares a Retrofit POST to the relative path message, with login, timestamp and secret headers,
 * a Content-type header that defaults to JSON, and an SmsRequest body.
 */
package com.example.stroymat.SmsAuth

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SmsApi {
    @POST("message")
    fun sendSms(
        @Header("login") login: String,
        @Header("ts") timestamp: String,
        @Header("secret") secret: String,
        @Header("Content-type") contentType: String = "application/json",
        @Body smsRequest: SmsRequest
    ): Call<SmsResponse>
}
