/*
 * Gson matches JSON keys to property names, so snake_case names like user_id must match the
 * server's keys. Every level of the speech reply is nullable, so callers must check each one for
 * the audio URL.
 */
package com.example.parentlink.data.model

data class LoginRequest(val email: String, val password: String)
data class LoginResponse(val token: String, val user_id: Int)
data class CreateConversationRequest(val user_id: Int)
data class Conversation(val id: Int)
data class SendMessageRequest(val content: String)
data class AssistantMessage(val content: String)
data class SendMessageResponse(val assistant_message: AssistantMessage)

data class TtsRequest(val model: String, val input: TtsInput)
data class TtsInput(val text: String)
data class TtsResponse(val output: TtsOutput?)
data class TtsOutput(val audio: TtsAudio?)
data class TtsAudio(val url: String?)
