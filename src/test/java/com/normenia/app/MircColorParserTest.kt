/*
 * Checks that MircColorParser removes mIRC control codes from the text and turns them into span
 * styles. Each expected style is built by the style helper, which sets every field explicitly.
 */
package com.normenia.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Test

class MircColorParserTest {
    private val red = Color(0xFFFF0000)
    private val navy = Color(0xFF00007F)
    private val green = Color(0xFF009300)
    private val plain = Color(0xFF1A1A1A)

    /**
     * Normal weight and no decoration are stated explicitly, so the comparison also checks that
     * these attributes are cleared.
     */
    private fun style(color: Color, background: Color = Color.Unspecified, bold: Boolean = false, underline: Boolean = false) =
        SpanStyle(
            color = color,
            background = background,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None
        )

    @Test
    fun colourBoldUnderlineAndResetCodesStyleTheFollowingTextAndAreDropped() {
        val parsed = MircColorParser.parseMircText("\u00034,2a\u0002b\u001Fc\u000Fd\u00033e\u000399f\u0003g")
        assertEquals("abcdefg", parsed.text)
        assertEquals(
            listOf(
                style(red, navy),
                style(red, navy, bold = true),
                style(red, navy, bold = true, underline = true),
                style(plain),
                style(green),
                style(green), // 99 is no colour: the current one stays
                style(plain) // a bare colour code resets it
            ),
            parsed.spanStyles.sortedBy { it.start }.map { it.item }
        )
    }
}
