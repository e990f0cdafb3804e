/*
 * Shows a MyDeviceCard built from the MyDeviceInfo given at construction, as a single item in a
 * lazy list scope.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.alvevex.kdeconnect.Helpers.MyDeviceInfo

private class DevicesPageMyDevice(
    private val myDevice: MyDeviceInfo,
) {
    @Composable
    fun LazyItemScope.Content() {
        MyDeviceCard(info = myDevice)
    }
}
