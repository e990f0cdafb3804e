package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.ui.graphics.Color

/**
 * One figure of the device detail page; visible to the package so HomeScreen.kt can build it.
 */
data class StatCell(val label: String, val value: String, val fraction: Float, val color: Color)
