/*
 * Backs a chat screen for one user. On creation it asks the repository for a conversation, and
 * only once that id is stored does sendMessage post the user's text and append the assistant's
 * reply. Messages and the loading flag are exposed as read-only StateFlows, and chat failures
 * become SYSTEM messages rather than thrown exceptions. speak runs separately: it fetches speech
 * audio for a text, saves it to a cache file on the IO dispatcher and plays it with the one
 * MediaPlayer held in a field, which onCleared releases.
 */
package com.example.parentlink.viewmodel

import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.parentlink.ParentLinkApplication
import com.example.parentlink.data.api.RetrofitClient
import com.example.parentlink.data.model.Message
import com.example.parentlink.data.model.Sender
import com.example.parentlink.data.repository.ParentLinkRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one conversation per ViewModel, created from init or a later send. Every update to the message list
 * builds a new list, so the StateFlow sees a changed value and emits it.
 */
class ChatViewModel(private val userId: Int) : ViewModel() {
    /**
     * Built from RetrofitClient's two services, the chat API and the DashScope API, and used for
     * conversation, message and speech calls.
     */
    private val repository = ParentLinkRepository(RetrofitClient.apiService, RetrofitClient.dashScopeApiService)

    /**
     * Each append reads the current list and writes it back plus one item, so the list order is
     * the order of writes.
     */
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages = _messages.asStateFlow()

    /**
     * True from the moment a user message is appended until its reply, error or login note is
     * appended. createConversation never changes it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * Null until createConversation succeeds. sendMessage refuses to send while it is null.
     */
    private var conversationId: Int? = null
    /**
     * Stops overlapping creation requests, for example when init's request is still pending and
     * sendMessage calls createConversation again. It is cleared on each of the coroutine's three
     * outcomes.
     */
    private var isCreatingConversation = false

    /**
     * Only the player for the latest speak call is kept. Starting a new one releases the previous
     * one first.
     */
    private var mediaPlayer: MediaPlayer? = null

    init {
        createConversation()
    }

    /**
     * The flag is set before the launch, so a second call made before the coroutine finishes
     * returns at once.
     */
    private fun createConversation() {
        if (isCreatingConversation) return

        isCreatingConversation = true
        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken()
            if (token == null) {
                _messages.value = _messages.value + Message(text = "❌ Error: Not logged in", type = Sender.SYSTEM)
                isCreatingConversation = false
                return@launch
            }

            // A success whose value is null leaves conversationId null, so the next sendMessage
            // tries creation again.
            val result = repository.createConversation(token, userId)
            if (result.isSuccess) {
                val conv = result.getOrNull()
                conversationId = conv?.id
                println("DEBUG: Created conversation id = ${conv?.id}")
            } else {
                println("DEBUG: Create conversation failed: ${result.exceptionOrNull()?.message}")
                _messages.value = _messages.value + Message(
                    text = "❌ Error: ${result.exceptionOrNull()?.message}",
                    type = Sender.SYSTEM
                )
            }
            isCreatingConversation = false
        }
    }

    fun sendMessage(text: String) {
        // Until the conversation id arrives, the user's text is neither shown nor sent. Only a
        // system note is appended, and creation is tried again.
        if (conversationId == null) {
            _messages.value = _messages.value + Message(
                text = "⏳ Creating conversation, please wait...",
                type = Sender.SYSTEM
            )
            createConversation()
            return
        }

        // The user's text is shown before the request starts, so it stays in the list even if
        // sending then fails.
        val userMessage = Message(text = text, type = Sender.USER)
        _messages.value = _messages.value + userMessage
        _isLoading.value = true

        viewModelScope.launch {
            val token = RetrofitClient.getAuthToken()
            if (token == null) {
                _messages.value = _messages.value + Message(
                    text = "❌ Error: Not logged in",
                    type = Sender.SYSTEM
                )
                _isLoading.value = false
                return@launch
            }

            // This was checked non-null on entry, and createConversation runs only while it is
            // null, so the id is not reassigned afterwards.
            val result = repository.sendMessage(token, conversationId!!, text)
            // The reply text comes from assistant_message.content of the success value. A failure
            // appends the exception's message instead, which prints as null when it has none.
            if (result.isSuccess) {
                val aiMessage = Message(
                    text = result.getOrThrow().assistant_message.content,
                    type = Sender.AI
                )
                _messages.value = _messages.value + aiMessage
            } else {
                val errorMessage = Message(
                    text = "❌ Error: ${result.exceptionOrNull()?.message}",
                    type = Sender.SYSTEM
                )
                _messages.value = _messages.value + errorMessage
            }
            // Reset after either branch, so the indicator also clears on failure.
            _isLoading.value = false
        }
    }

    // --- TEXT TO SPEECH FUNCTION ---
    fun speak(text: String) {
        // Use the application instance as context
        val context = ParentLinkApplication.instance

        Log.d("TTS", "Starting TTS for text: $text")

        // Show a visual indicator that we are trying to speak
        Toast.makeText(context, "Generating voice...", Toast.LENGTH_SHORT).show()

        // Network, download and file work run on IO, while every Toast and the player setup switch
        // to Main. The nested launch(Dispatchers.Main) calls start children of this coroutine, so
        // a return@launch after one ends this coroutine without dropping the pending Toast.
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.textToSpeech(text)

            if (result.isSuccess) {
                val ttsResponse = result.getOrNull()
                try {
                    // Get the audio URL from TtsResponse
                    val audioUrl = ttsResponse?.output?.audio?.url

                    if (audioUrl.isNullOrBlank()) {
                        Log.e("TTS", "No audio URL in response: $ttsResponse")
                        launch(Dispatchers.Main) {
                            Toast.makeText(context, "Error: No audio URL", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }

                    Log.d("TTS", "Audio URL: $audioUrl")

                    // Download audio from URL
                    val audioBytes = RetrofitClient.downloadAudio(audioUrl).getOrThrow()
                    Log.d("TTS", "Downloaded ${audioBytes.size} bytes")

                    // Create temp file
                    val tempFile = File.createTempFile("tts_", ".wav", context.cacheDir)
                    Log.d("TTS", "Temp file created: ${tempFile.absolutePath}")

                    tempFile.outputStream().use { it.write(audioBytes) }

                    if (tempFile.length() == 0L) {
                        Log.e("TTS", "File is empty!")
                        launch(Dispatchers.Main) {
                            Toast.makeText(context, "Error: Audio file empty", Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }

                    // Play audio on the main thread
                    withContext(Dispatchers.Main) {
                        mediaPlayer?.release()

                        val mp = MediaPlayer()
                        mediaPlayer = mp
                        mp.setDataSource(tempFile.absolutePath)
                        mp.prepare()
                        Log.d("TTS", "MediaPlayer prepared, starting playback")
                        mp.start()

                        // On completion the player releases itself and removes its cache file.
                        mp.setOnCompletionListener {
                            Log.d("TTS", "Playback completed")
                            it.release()
                            tempFile.delete()
                        }

                        mp.setOnErrorListener { _, what, extra ->
                            Log.e("TTS", "MediaPlayer Error: what=$what extra=$extra")
                            Toast.makeText(context, "Playback error: $what", Toast.LENGTH_SHORT).show()
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // then call the completion listener.
                            true
                        }
                    }

                } catch (e: Exception) {
                    Log.e("TTS", "Error playing audio", e)
                    launch(Dispatchers.Main) {
                        Toast.makeText(context, "Error playing audio: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }

            } else {
                val error = result.exceptionOrNull()
                Log.e("TTS", "Repository TTS call failed", error)

                launch(Dispatchers.Main) {
                    val errorMsg = error?.message ?: "Unknown Error"
                    Toast.makeText(context, "TTS Error: $errorMsg", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Frees the current player when the ViewModel is destroyed. Coroutines in viewModelScope are
     * cancelled by the ViewModel base class.
     */
    override fun onCleared() {
        super.onCleared()
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
