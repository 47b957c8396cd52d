package com.example.parentlink.data.api

import com.example.parentlink.data.model.TtsRequest
import com.example.parentlink.data.model.TtsResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface DashScopeApiService {
    @POST("services/aigc/multimodal-generation/generation")
    suspend fun textToSpeech(@Header("Authorization") authorization: String, @Body request: TtsRequest): TtsResponse
}
