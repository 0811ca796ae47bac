/*
 * Holds one entry of SmsResponse.items: message uuid, status, status time and recipient.
 */
package com.example.stroymat.SmsAuth

data class SmsItem(
    val uuid: String,
    val status: String,
    val status_time: Long,
    val to: String
)
