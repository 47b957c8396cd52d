/*
 * Runs the app's one screen in two phases. With no stored token it shows a login form; a
 * successful login saves the token and user id and replaces the content view with the chat, while
 * a failed one keeps the form and shows the error. The chat gets a ChatViewModel from a store this
 * activity owns and passes the send button's text to sendMessage. It redraws the message list and
 * the send button's enabled state from the view model's flows. All coroutines run on a main-thread
 * scope, which onDestroy cancels before clearing the store.
 */
package com.example.parentlink

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.parentlink.data.api.RetrofitClient
import com.example.parentlink.data.model.Sender
import com.example.parentlink.data.repository.ParentLinkRepository
import com.example.parentlink.viewmodel.ChatViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The start: a login form until there is a token, then the chat. Views are built in code. */
class MainActivity : Activity() {
    /**
     * Main-thread scope for the login calls and flow collectors, so their UI updates need no
     * thread switch; cancelling it in onDestroy stops the chat collectors.
     */
    private val scope = MainScope()
    /**
     * A new store for each activity instance, so a recreated activity builds a new ChatViewModel
     * instead of reusing the old one.
     */
    private val viewModelStore = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (RetrofitClient.getAuthToken() == null) showLogin() else showChat()
    }

    private fun showLogin() {
        val email = EditText(this).apply { hint = "Email" }
        val password = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val error = TextView(this)
        val logIn = Button(this).apply { text = "Log in" }
        logIn.setOnClickListener {
            scope.launch {
                ParentLinkRepository(RetrofitClient.apiService, RetrofitClient.dashScopeApiService)
                    .login(email.text.toString(), password.text.toString())
                    .onSuccess {
                        // Both values are saved before showChat, which reads loggedInUserId into
                        // the view model factory; the token goes into the process-wide
                        // RetrofitClient.
                        RetrofitClient.setAuthToken(it.token)
                        loggedInUserId = it.user_id
                        showChat()
                    }
                    .onFailure { error.text = "Login failed: ${it.message}" }
            }
        }
        setContentView(column(email, password, logIn, error))
    }

    private fun showChat() {
        val factory = viewModelFactory { initializer { ChatViewModel(loggedInUserId) } }
        val viewModel = ViewModelProvider.create(viewModelStore, factory)[ChatViewModel::class]
        val list = column()
        val input = EditText(this).apply { hint = "Message" }
        val send = Button(this).apply { text = "Send" }
        send.setOnClickListener {
            viewModel.sendMessage(input.text.toString())
            input.text.clear()
        }
        scope.launch { viewModel.isLoading.collect { send.isEnabled = !it } }
        scope.launch {
            viewModel.messages.collect { messages ->
                list.removeAllViews()
                // Each emission rebuilds the list from scratch, so the flow must carry the whole
                // history, not only new messages.
                for (message in messages) list.addView(TextView(this@MainActivity).apply {
                    text = message.text
                    // The user's on the right, the assistant's on the left (tap to hear it), notes in grey.
                    when (message.type) {
                        Sender.USER -> gravity = Gravity.END
                        Sender.AI -> setOnClickListener { viewModel.speak(message.text) }
                        Sender.SYSTEM -> setTextColor(Color.GRAY)
                    }
                })
            }
        }
        val scroll = ScrollView(this).apply { addView(list) }
        setContentView(column(scroll, input, send))
        // A height of 0 with weight 1 makes the scroll view take all the height the input and
        // button leave over, so they stay on screen.
        scroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    override fun onDestroy() {
        scope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    companion object {
        /**
         * Process-wide and set only by a successful login in this class; it stays zero until then.
         */
        private var loggedInUserId = 0
    }
}
