/*
 * Holds the five saved connection settings; the port is text.
 */
package com.normenia.app

data class UserPreferences(
    val nickname: String,
    val server: String,
    val port: String,
    val channel: String,
    val rememberMe: Boolean
)
