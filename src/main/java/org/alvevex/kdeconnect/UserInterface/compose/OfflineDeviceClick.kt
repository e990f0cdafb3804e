/*
 * A no-argument click handler that binds one device, so invoking it passes that same device to the
 * callback.
 */
package org.alvevex.kdeconnect.UserInterface.compose

private class OfflineDeviceClick(
    private val onDeviceClicked: (DeviceCardModel) -> Unit,
    private val device: DeviceCardModel,
) : () -> Unit {
    override fun invoke() = onDeviceClicked(device)
}
