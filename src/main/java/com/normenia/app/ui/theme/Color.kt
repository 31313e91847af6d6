/*
 * Named opaque ARGB colour constants shared by the app's Compose UI.
 */
package com.normenia.app.ui.theme

import androidx.compose.ui.graphics.Color

val ActiveGold = Color(0xFFFFD700)
val HighContrastWhite = Color(0xFFFFFFFF)
val CoralRed = Color(0xFFFF6F61)
val MintGreen = Color(0xFF3EB489)
val VibrantAmber = Color(0xFFFFBF00)
val DeepPurple = Color(0xFF4A148C)
