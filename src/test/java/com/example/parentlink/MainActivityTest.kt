/*
 * Drives MainActivity under Robolectric against a running HTTP server, finding views by walking
 * the content tree for hints and labels rather than by id. waitFor alternates idling the main
 * looper, which delivers coroutine and UI work, with short sleeps, because network replies arrive
 * on other threads. The first test logs in and sends two messages. It checks the echoed replies,
 * then taps a reply and expects a WAV file in the cache handed to a started MediaPlayer. The
 * second covers a rejected login and a ChatViewModel with no conversation.
 */
package com.example.parentlink

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.example.parentlink.data.api.RetrofitClient
import com.example.parentlink.viewmodel.ChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

// Needs the stand-in server: python3 stubs/server.py parent@example.com:secret
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun loggedOut() = RetrofitClient.setAuthToken(null)

    /**
     * Depth-first with each parent before its children, so list order follows the top-to-bottom
     * order of the vertical layouts.
     */
    private fun views(view: View = activity.findViewById<View>(android.R.id.content)!!): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun field(hint: String) = views().filterIsInstance<TextView>().first { it.hint == hint }
    private fun button(text: String) = views().filterIsInstance<Button>().first { it.text == text }
    /**
     * An exact class match leaves out EditText and Button, which extend TextView, so only labels
     * and chat lines remain.
     */
    private fun texts() = views().filter { it.javaClass == TextView::class.java }.map { (it as TextView).text.toString() }

    private fun waitFor(condition: () -> Boolean) {
        // At most 500 rounds with a 10 ms sleep each, about five seconds plus idle time, before
        // failing with the screen's text.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("Timed out; the screen shows ${texts()}")
    }

    private fun logIn(password: String) {
        field("Email").text = "parent@example.com"
        field("Password").text = password
        button("Log in").performClick()
    }

    @Test
    fun logInChatAndHearAReply() {
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        logIn("secret")
        waitFor { views().any { it is Button && it.text == "Send" } }
        Thread.sleep(500) // the conversation is created meanwhile
        for ((i, text) in listOf("Hello", "How are you today").withIndex()) {
            field("Message").text = text
            button("Send").performClick()
            // Each send adds the user's line and one reply: two lines after i = 0 and four after i
            // = 1.
            waitFor { texts().size == 2 * i + 2 }
        }
        val reply = "You said \"How are you today\" (4 words). Tell me more."
        assertEquals(listOf("Hello", "You said \"Hello\" (1 words). Tell me more.", "How are you today", reply), texts())

        views().first { it is TextView && it.text == reply }.performClick()
        assertEquals("Generating voice...", ShadowToast.getTextOfLatestToast())
        waitFor { player != null && shadowOf(player).state == ShadowMediaPlayer.State.STARTED }
        val wav = activity.cacheDir.listFiles()!!.single { it.name.endsWith(".wav") }
        assertEquals(DataSource.toDataSource(wav.absolutePath), shadowOf(player).dataSource)
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
    }

    @Test
    fun errorsAreShown() {
        logIn("wrong")
        waitFor { texts() == listOf("Login failed: HTTP 401 Unauthorized") }

        val loggedOut = ChatViewModel(1)
        waitFor { loggedOut.messages.value.size == 1 }
        loggedOut.sendMessage("Hi") // no conversation was created
        val notes = listOf("❌ Error: Not logged in", "⏳ Creating conversation, please wait...")
        assertEquals(notes + notes[0], loggedOut.messages.value.map { it.text }) // it tried again
        loggedOut.speak("") // the speech service refuses empty text
        waitFor { ShadowToast.getTextOfLatestToast() == "TTS Error: HTTP 400 Bad Request" }
        loggedOut.speak("Hi") // no player can read this audio
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("Error playing audio") }
    }
}
