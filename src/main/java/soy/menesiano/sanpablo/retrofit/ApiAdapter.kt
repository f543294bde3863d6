/*
 * Builds the Retrofit ApiService the app calls, pointed at the base URL stored in preferences,
 * over one OkHttp client with 30-second read and connect timeouts. The service is created on the
 * first read of apiService and kept per adapter instance, and resetRetrofit rebuilds it for
 * another base URL.
 */
package soy.menesiano.sanpablo.retrofit

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import soy.menesiano.sanpablo.app.preferences

open class ApiAdapter {
    object Constants {
        const val READ_TIMEOUT: Long = 30
        const val CONNECT_TIMEOUT: Long = 30

    }

    /**
     * Stays null until the first apiService read or a resetRetrofit call, and both of those set it
     * together with retrofit.
     */
    private var API_SERVICE: ApiService? = null
    val apiService: ApiService
        get() {
            if (API_SERVICE == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(preferences.baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build()
                API_SERVICE = retrofit!!.create(ApiService::class.java)
            }
            return API_SERVICE!!
        }

    fun resetRetrofit(baseUrl: String) {
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        API_SERVICE = retrofit!!.create(ApiService::class.java)
    }

    private var retrofit: Retrofit? = null
    private val okHttpClient = OkHttpClient.Builder()
        .readTimeout(Constants.READ_TIMEOUT, TimeUnit.SECONDS)
        .connectTimeout(Constants.CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .build()

}
