/*
 * Sends a verification code by SMS and returns without waiting for the result.
 * sendVerificationCode signs the request with the MD5 hex of the millisecond timestamp followed by
 * the API key. It then builds the message text and enqueues the call on a new SmsService. Outcomes
 * only go to the Android log.
 */
package com.example.stroymat.SmsAuth

import android.util.Log

import java.security.MessageDigest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun sendVerificationCode(
    login: String,
    apiKey: String,
    fromNumber: String,
    toNumber: String,
    code: String
) {
    // The same decimal string is hashed into the secret and sent as the ts header.
    val timestamp = System.currentTimeMillis().toString()
    // Подпись запроса: md5 от времени и ключа API
    val secret = md5(timestamp + apiKey)
    val text = "$code - код для авторизации в мобильном приложении STROYMAT"
    val smsRequest = SmsRequest(route = "sms", from = fromNumber, to = toNumber, text = text)

    // Логируем входные параметры
    Log.d("RequestSmsSend", "Login: $login")
    Log.d("RequestSmsSend", "Timestamp: $timestamp")
    Log.d("RequestSmsSend", "Secret: ***")
    Log.d("RequestSmsSend", "From number: $fromNumber")
    Log.d("RequestSmsSend", "To number: $toNumber")
    Log.d("RequestSmsSend", "Verification code: ***")

    // A new Retrofit client is built on every call. enqueue returns at once, and the callbacks run
    // later.
    val call = SmsService.create().sendSms(login, timestamp, secret, smsRequest)

    call.enqueue(object : Callback<SmsResponse> {
        override fun onResponse(call: Call<SmsResponse>, response: Response<SmsResponse>) {
            // A 2xx reply can still fail here: a null body or success false goes to the error
            // branch.
            if (response.isSuccessful) {
                val smsResponse = response.body()
                if (smsResponse != null && smsResponse.success) {
                    smsResponse.items.forEach { item ->
                        Log.d(
                            "SMS",
                            "SMS sent successfully. UUID: ${item.uuid}, Status: ${item.status}, To: ${item.to}"
                        )
                    }
                } else {
                    Log.e(
                        "SMS",
                        "Failed to send SMS. Success: ${smsResponse?.success}, Errors: ${smsResponse?.errors}"
                    )
                }
            } else {
                // The error body is read once, and that string is reused in both log lines that
                // show it.
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                Log.e("SMS", "Failed to send SMS: $errorBody")

                // Дополнительная информация о запросе
                Log.e("RequestSmsSend", "Response code: ${response.code()}")
                Log.e("RequestSmsSend", "Response message: ${response.message()}")
                Log.e("RequestSmsSend", "Error body: $errorBody")
            }
        }

        // Network or conversion failures end here, and nothing is retried or rethrown.
        override fun onFailure(call: Call<SmsResponse>, t: Throwable) {
            Log.e("SMS", "Error: ${t.message}", t)
        }
    })
}

private fun md5(input: String): String {
    val md = MessageDigest.getInstance("MD5")
    // Each digest byte becomes two lowercase hex digits, for example 0x0a gives "0a", so the 16
    // MD5 bytes give 32 characters.
    return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
