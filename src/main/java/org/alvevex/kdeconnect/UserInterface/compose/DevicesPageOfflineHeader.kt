/*
 * Draws the "Paired, offline" section header, whose count is the size of the list given at
 * construction.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DevicesPageOfflineHeader(
    private val offline: List<DeviceCardModel>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionHeader(title = "Paired, offline", count = offline.size)
    }
}
