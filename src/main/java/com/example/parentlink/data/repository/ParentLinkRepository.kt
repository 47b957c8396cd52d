/*
 * Wraps each API call in runCatching, so network, HTTP and parsing failures come back as a failed
 * Result instead of a thrown exception. It turns a bare token into a "Bearer" header for the
 * backend. Text-to-speech always signs with the build-time key and sends a fixed model name.
 */
package com.example.parentlink.data.repository

import com.example.parentlink.BuildConfig
import com.example.parentlink.data.api.ApiService
import com.example.parentlink.data.api.DashScopeApiService
import com.example.parentlink.data.model.CreateConversationRequest
import com.example.parentlink.data.model.LoginRequest
import com.example.parentlink.data.model.SendMessageRequest
import com.example.parentlink.data.model.TtsInput
import com.example.parentlink.data.model.TtsRequest

class ParentLinkRepository(
    private val apiService: ApiService,
    private val dashScopeApiService: DashScopeApiService
) {
    suspend fun login(email: String, password: String) =
        runCatching { apiService.login(LoginRequest(email, password)) }

    suspend fun createConversation(token: String, userId: Int) =
        runCatching { apiService.createConversation("Bearer $token", CreateConversationRequest(userId)) }

    suspend fun sendMessage(token: String, conversationId: Int, text: String) =
        runCatching { apiService.sendMessage("Bearer $token", conversationId, SendMessageRequest(text)) }

    suspend fun textToSpeech(text: String) = runCatching {
        dashScopeApiService.textToSpeech("Bearer ${BuildConfig.TTS_API_KEY}", TtsRequest("qwen-tts", TtsInput(text)))
    }
}
