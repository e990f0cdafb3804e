/*
 * A no-argument click handler that always passes its one fixed device to the callback.
 */
package org.alvevex.kdeconnect.UserInterface.compose

private class ConnectedDeviceClick(
    private val onDeviceClicked: (DeviceCardModel) -> Unit,
    private val device: DeviceCardModel,
) : () -> Unit {
    override fun invoke() = onDeviceClicked(device)
}
