/*
 * Builds the Material color scheme from optional content colors and draws a seeded ink-wash
 * landscape with it. PoetTheme chooses light or dark colors from the system setting and hands them
 * to MaterialTheme; InkLandscape, composed inside that theme, takes onSurface as its ink.
 */
package com.lannelio.poet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import kotlin.math.sin
import kotlin.random.Random

val poetSerif = FontFamily(Font(R.font.source_han_serif))

/**
 * parseColor throws IllegalArgumentException on an unrecognized string, so a malformed color value
 * fails composition.
 */
fun hex(value: String) = Color(android.graphics.Color.parseColor(value))

@Composable
fun PoetTheme(content: PoetContent?, children: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val accent = content?.accent?.let(::hex) ?: Color(0xFF5B6B48)
    // Dark mode uses only the accent, lightened by .30 per channel and capped at 1: the default
    // 0xFF5B6B48 goes from about (.36, .42, .28) to (.66, .72, .58).
    val colors = if (dark) darkColorScheme(
        primary = accent.copy(red = (accent.red + .30f).coerceAtMost(1f),
                              green = (accent.green + .30f).coerceAtMost(1f),
                              blue = (accent.blue + .30f).coerceAtMost(1f)),
        background = Color(0xFF191E1C),
        surface = Color(0xFF232925),
        onSurface = Color(0xFFEAE7DD),
        surfaceVariant = Color(0xFF303730)
    ) else lightColorScheme(
        primary = accent,
        secondary = accent,
        background = content?.paper?.let(::hex) ?: Color(0xFFF2EEE4),
        surface = Color(0xFFFBF9F2),
        onSurface = content?.ink?.let(::hex) ?: Color(0xFF272E2A),
        surfaceVariant = Color(0xFFE8E6DC)
    )
    MaterialTheme(colorScheme = colors, content = children)
}

@Composable
fun InkLandscape(seed: String, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurface
    Canvas(modifier) {
        // Seeded from the string's hash, so each redraw with the same seed yields the same
        // picture; reordering or adding rand calls below changes every shape drawn after them.
        val rand = Random(seed.hashCode())
        repeat(4) { layer ->
            val horizon = size.height * (.60f + layer * .06f)
            val ridge = Path().apply {
                moveTo(0f, horizon)
                val phase = rand.nextDouble() * 5.0
                repeat(91) { i ->
                    val x = i * size.width / 90f
                    val wave = (sin(i * .105 + phase) * .5 + .5).toFloat()
                    val y = horizon - wave * size.height * (.18f + layer * .024f) -
                        rand.nextFloat() * size.height * .025f
                    lineTo(x, y)
                }
                lineTo(size.width, size.height * .95f)
                lineTo(0f, size.height * .95f)
                close()
            }
            drawPath(ridge, ink.copy(alpha = .025f + layer * .015f))
            drawPath(ridge, ink.copy(alpha = .04f + layer * .02f), style = Stroke(width = .8f))
        }
        // Water lines fall between 82 and about 95.5 percent of the height, each 15 percent of the
        // width long, cut off at the right edge.
        repeat(16) {
            val y = size.height * (.82f + it * .009f)
            val startX = rand.nextFloat() * size.width
            drawLine(ink.copy(alpha = .08f), Offset(startX, y),
                Offset((startX + size.width * .15f).coerceAtMost(size.width), y), strokeWidth = .8f)
        }
        // Nine rocks step from 5 to 25 percent of the width, each a triangle with a vertical
        // stroke through its peak.
        repeat(9) { i ->
            val x = size.width * (.05f + i * .025f)
            val baseY = size.height * (.70f + rand.nextFloat() * .09f)
            val height = size.height * (.03f + rand.nextFloat() * .09f)
            val width = height * .3f
            val rock = Path().apply {
                moveTo(x, baseY - height); lineTo(x - width, baseY); lineTo(x + width, baseY); close()
            }
            drawPath(rock, ink.copy(alpha = .18f))
            drawLine(ink.copy(alpha = .25f), Offset(x, baseY - height), Offset(x, baseY + height * .3f), strokeWidth = 1f)
        }
    }
}
