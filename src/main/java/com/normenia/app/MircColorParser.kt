/*
 * Turns IRC text carrying mIRC control characters into a Compose AnnotatedString. parseMircText
 * walks the input once. Each control code updates the bold, underline, foreground or background
 * state and is itself dropped, while every other character is appended with a span built from the
 * current state. Colours come from a 16-entry palette; an unset foreground falls back to the given
 * default text colour and an unset background to Color.Unspecified.
 */
package com.normenia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

object MircColorParser {
    /**
     * Only codes 0 to 15 exist, and a code outside this range leaves the current colour unchanged.
     */
    private val MircPalette = mapOf(
        0 to Color(0xFFFFFFFF),  // Beyaz
        1 to Color(0xFF000000),  // Siyah
        2 to Color(0xFF00007F),  // Mavi
        3 to Color(0xFF009300),  // Yeşil
        4 to Color(0xFFFF0000),  // Kırmızı
        5 to Color(0xFF7F0000),  // Kahverengi
        6 to Color(0xFF9C009C),  // Mor
        7 to Color(0xFFFC7F00),  // Turuncu
        8 to Color(0xFFFFEE00),  // Sarı
        9 to Color(0xFF00FC00),  // Açık Yeşil
        10 to Color(0xFF009393), // Camgöbeği
        11 to Color(0xFF00FFFF), // Açık Camgöbeği
        12 to Color(0xFF0000FC), // Açık Mavi
        13 to Color(0xFFFF00FF), // Pembe
        14 to Color(0xFF7F7F7F), // Koyu Gri
        15 to Color(0xFFD2D2D2)  // Açık Gri
    )

    /**
     * Each kept character gets its own span, so a 500-character plain line yields 500 spans.
     */
    fun parseMircText(text: String, defaultTextColor: Color = Color(0xFF1A1A1A)): AnnotatedString {
        return buildAnnotatedString {
            var i = 0
            val length = text.length
            // Null means no colour has been chosen; defaults are applied only when a character is
            // styled.
            var currentFg: Color? = null
            var currentBg: Color? = null
            var isBold = false
            var isUnderline = false

            while (i < length) {
                when (text[i]) {
                    '\u0002' -> { // Bold toggle
                        isBold = !isBold
                        i++
                    }
                    '\u001F' -> { // Underline toggle
                        isUnderline = !isUnderline
                        i++
                    }
                    '\u000F' -> { // Reset
                        // Clears both colours as well as both toggles.
                        currentFg = null
                        currentBg = null
                        isBold = false
                        isUnderline = false
                        i++
                    }
                    '\u0003' -> { // Colors
                        // Skip the colour code itself; up to two digits may follow for the
                        // foreground, then optionally a comma and up to two digits for the
                        // background.
                        i++
                        var fgStr = ""
                        var bgStr = ""

                        // Parse foreground
                        while (i < length && text[i].isDigit() && fgStr.length < 2) {
                            // Digits beyond two stay as visible text: ^C123 sets colour 12 and
                            // prints 3.
                            fgStr += text[i]
                            i++
                        }

                        // Example: ^C4,12x sets a red foreground and a light-blue background, then
                        // emits x; ^C99 parses 99, which is not in the palette, so the colour
                        // stays as it was.
                        if (fgStr.isNotEmpty()) {
                            val fgInt = fgStr.toIntOrNull()
                            if (fgInt != null && MircPalette.containsKey(fgInt)) {
                                currentFg = MircPalette[fgInt]
                            }

                            // Check for background
                            if (i < length && text[i] == ',') {
                                // The comma is consumed even if no digit follows, so ^C4,x drops
                                // the comma and keeps the old background.
                                i++
                                while (i < length && text[i].isDigit() && bgStr.length < 2) {
                                    bgStr += text[i]
                                    i++
                                }

                                if (bgStr.isNotEmpty()) {
                                    val bgInt = bgStr.toIntOrNull()
                                    if (bgInt != null && MircPalette.containsKey(bgInt)) {
                                        currentBg = MircPalette[bgInt]
                                    }
                                }
                            }
                        } else {
                            // Reset colors
                            currentFg = null
                            // A bare ^C clears both colours; the comma in a following ^C,5 is not
                            // consumed and prints as text.
                            currentBg = null
                        }
                    }
                    else -> {
                        // Offsets come from the builder's own length, which counts only appended
                        // characters, not skipped control codes.
                        val start = this.length
                        append(text[i])
                        // The span is added even with no formatting active, so plain text also
                        // gets the default colour and explicit Normal weight and no decoration.
                        addStyle(
                            style = SpanStyle(
                                color = currentFg ?: defaultTextColor,
                                fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
                                textDecoration = if (isUnderline) TextDecoration.Underline else TextDecoration.None,
                                background = currentBg ?: Color.Unspecified
                            ),
                            start = start,
                            end = this.length
                        )
                        i++
                    }
                }
            }
        }
    }
}
