/*
 * Draws the greeting item and forwards three callbacks to it unchanged: one for refresh, one for
 * the custom device list and one for trusted networks.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DevicesPageGreeting(
    private val onRefresh: () -> Unit,
    private val onCustomDeviceList: () -> Unit,
    private val onTrustedNetworks: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Greeting(
            onRefresh = onRefresh,
            onCustomDeviceList = onCustomDeviceList,
            onTrustedNetworks = onTrustedNetworks,
        )
    }
}
