/*
 * Draws the "Connected" section header, whose count is the size of the list given at construction.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DevicesPageConnectedHeader(
    private val connected: List<DeviceCardModel>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader(title = "Connected", count = connected.size)
    }
}
