/*
 * One chat line; unless passed, its time is stamped HH:mm at construction and it starts unread.
 */
package com.normenia.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class ChatMessage(
    val user: String? = null,
    val text: String,
    val type: MessageType = MessageType.Normal,
    val timestamp: String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()),
    val isUnread: Boolean = true
)
