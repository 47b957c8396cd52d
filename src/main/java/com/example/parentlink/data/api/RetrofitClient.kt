/*
 * Holds process-wide networking: one OkHttpClient shared by two Retrofit instances, one for each
 * base URL from the build config, with Gson converting JSON. The auth token sits in a volatile
 * field, so a write on the main thread is seen by background threads. downloadAudio reuses the
 * same client for a plain GET and returns the body's bytes, or a failed Result on a non-success
 * status or an error.
 */
package com.example.parentlink.data.api

import com.example.parentlink.BuildConfig
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private val client = OkHttpClient()

    @Volatile
    private var authToken: String? = null

    val apiService: ApiService = retrofit(BuildConfig.API_BASE_URL).create(ApiService::class.java)
    val dashScopeApiService: DashScopeApiService =
        retrofit(BuildConfig.TTS_BASE_URL).create(DashScopeApiService::class.java)

    private fun retrofit(baseUrl: String) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getAuthToken() = authToken

    fun setAuthToken(token: String?) {
        authToken = token
    }

    // Blocking: callers run it off the main thread.
    fun downloadAudio(url: String): Result<ByteArray> = runCatching {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} ${response.message()}")
            response.body()!!.bytes()
        }
    }
}
