package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.ui.graphics.Color

/**
 * File-private, so nothing outside this file can construct or read it.
 */
private data class StatCell(val label: String, val value: String, val fraction: Float, val color: Color)
