/*
 * Builds the Retrofit client for the SMS endpoint. create() sets up Gson and takes the base URL
 * from the sms.base.url system property, or the built-in default if that is unset. It returns an
 * SmsService whose sendSms posts to api/message with login, ts and secret headers.
 */
package com.example.stroymat.SmsAuth

import com.google.gson.GsonBuilder

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SmsService {
    @POST("api/message")
    fun sendSms(
        @Header("login") login: String,
        @Header("ts") ts: String,
        @Header("secret") secret: String,
        @Body smsRequest: SmsRequest
    ): Call<SmsResponse>

    companion object {
        private const val BASE_URL = "https://cp.redsms.ru/"

        fun create(): SmsService {
            // The request goes out in SmsRequestSerializer's form.
            val gson = GsonBuilder().registerTypeAdapter(SmsRequest::class.java, SmsRequestSerializer()).create()
            // Retrofit requires the base URL to end with a slash, so that api/message resolves
            // beneath it.
            return Retrofit.Builder()
                .baseUrl(System.getProperty("sms.base.url") ?: BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(SmsService::class.java)
        }
    }
}
