/*
 * One chat line and its sender, which decides how it is styled.
 */
package com.example.parentlink.data.model

enum class Sender { USER, AI, SYSTEM }

data class Message(val text: String, val type: Sender)
