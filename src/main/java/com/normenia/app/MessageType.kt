/*
 * Kinds of chat line; ChatMessage.type defaults to Normal.
 */
package com.normenia.app

enum class MessageType { Normal, System, Join, Part, Notice, Action, Private }
