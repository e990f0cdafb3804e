/*
 * Supplies theme-dependent colors for the Compose home screen: each property's composable getter
 * passes its light and dark constants to pick, which checks the system dark-theme setting on every
 * read. Because the getters are @Composable, these colors can only be read inside a composition,
 * and a composable reading them gets the other variant when it recomposes after the theme changes.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors for the Compose home screen, each with a light and a dark variant.
 */
object HomePalette {

    /**
     * Colors are 0xAARRGGBB literals, and every value in this object uses full alpha FF, so all of
     * them are opaque.
     */
    val canvas: Color
        @Composable get() = pick(
            light = Color(0xFFEEF1F8),
            dark = Color(0xFF0A0C0F)
        )

    val card: Color
        @Composable get() = pick(
            light = Color(0xFFFFFFFF),
            dark = Color(0xFF14171B)
        )

    val blue: Color
        @Composable get() = pick(
            light = Color(0xFF2F68F5),
            dark = Color(0xFF6E9BF0)
        )

    val blueSoft: Color
        @Composable get() = pick(
            light = Color(0xFFE4EBFF),
            dark = Color(0xFF223049)
        )

    /** Text drawn on top of `blue`. */
    val onBlue: Color
        @Composable get() = pick(
            light = Color.White,
            dark = Color(0xFF0B0E12)
        )

    val textPrimary: Color
        @Composable get() = pick(
            light = Color(0xFF1C1F2A),
            dark = Color(0xFFE9EBEE)
        )

    val textSecondary: Color
        @Composable get() = pick(
            light = Color(0xFF9AA0B4),
            dark = Color(0xFF868D9C)
        )

    val track: Color
        @Composable get() = pick(
            light = Color(0xFFEDEFF6),
            dark = Color(0xFF1E2126)
        )

    val warn: Color
        @Composable get() = pick(
            light = Color(0xFFF2A65A),
            dark = Color(0xFFE0A356)
        )

    val warnSoft: Color
        @Composable get() = pick(
            light = Color(0xFFFDF0E2),
            dark = Color(0xFF33281A)
        )

    /** Returns the dark variant when the system uses a dark theme. */
    @Composable
    private fun pick(light: Color, dark: Color): Color =
        if (isSystemInDarkTheme()) dark else light
}
