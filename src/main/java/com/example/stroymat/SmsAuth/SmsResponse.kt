/*
 * Holds an SMS reply's items, errors of any type, a count and a success flag.
 */
package com.example.stroymat.SmsAuth

data class SmsResponse(
    val items: List<SmsItem>,
    val errors: List<Any>,
    val count: Int,
    val success: Boolean
)
