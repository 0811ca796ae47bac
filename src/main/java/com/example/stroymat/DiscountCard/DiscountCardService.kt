package com.example.stroymat.DiscountCard

import android.os.Handler
import android.os.Looper

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/** The store's loyalty-card server: card check, card creation and bonus points by phone number. */
interface DiscountCardService {
    @GET("api/card/bonus")
    fun getBonus(@Query("phoneNumber") phoneNumber: String): Call<BonusResponse>

    @POST("api/card")
    fun createCard(@Body request: CreateCardRequest): Call<Void>

    @GET("api/card")
    fun checkCard(@Query("phoneNumber") phoneNumber: String): Call<DiscountCardResponse>

    companion object {
        private const val BASE_URL = "https://shop.example/"

        @Volatile
        private var instance: DiscountCardService? = null

        fun getInstance(): DiscountCardService = instance ?: synchronized(this) {
            instance ?: Retrofit.Builder()
                .baseUrl(System.getProperty("discount.card.base.url") ?: BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks touch views, so they run on the main thread wherever Retrofit runs.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(DiscountCardService::class.java)
                .also { instance = it }
        }
    }
}
