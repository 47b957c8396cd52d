/*
 * Declares the Retrofit endpoints: login, conversation creation and message sending on the app's
 * backend, plus a text-to-speech call on a separate service. Every method suspends and returns the
 * parsed JSON body, and a non-2xx reply throws instead of returning. Callers pass the whole
 * Authorization header value, so adding any "Bearer " prefix is their job.
 */
package com.example.parentlink.data.api

import com.example.parentlink.data.model.Conversation
import com.example.parentlink.data.model.CreateConversationRequest
import com.example.parentlink.data.model.LoginRequest
import com.example.parentlink.data.model.LoginResponse
import com.example.parentlink.data.model.SendMessageRequest
import com.example.parentlink.data.model.SendMessageResponse
import com.example.parentlink.data.model.TtsRequest
import com.example.parentlink.data.model.TtsResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("conversations")
    suspend fun createConversation(
        @Header("Authorization") authorization: String,
        @Body request: CreateConversationRequest
    ): Conversation

    @POST("conversations/{id}/messages")
    suspend fun sendMessage(
        @Header("Authorization") authorization: String,
        @Path("id") conversationId: Int,
        @Body request: SendMessageRequest
    ): SendMessageResponse
}

interface DashScopeApiService {
    @POST("services/aigc/multimodal-generation/generation")
    suspend fun textToSpeech(@Header("Authorization") authorization: String, @Body request: TtsRequest): TtsResponse
}
