/*
 * Names a window with unread and mention flags, both false by default.
 */
package com.normenia.app

data class WindowState(
    val name: String,
    val hasUnread: Boolean = false,
    val hasMention: Boolean = false
)
