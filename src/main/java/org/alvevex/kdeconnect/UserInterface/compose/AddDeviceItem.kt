/*
 * Renders one list position as an unpaired-device row; clicking it passes that position's model to
 * the callback.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AddDeviceItem(
    private val items: List<DeviceCardModel>,
    private val onDeviceClicked: (DeviceCardModel) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within the captured list.
        val model = items[index]
        UnpairedRow(model = model, onClick = { onDeviceClicked(model) })
    }
}
