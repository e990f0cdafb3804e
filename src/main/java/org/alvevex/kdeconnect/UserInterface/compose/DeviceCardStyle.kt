package org.alvevex.kdeconnect.UserInterface.compose

/** Visual state of a device card. */
private enum class DeviceCardStyle {
    /**
     * Being private, these states are visible only within this file.
     */
    ACTIVE, OFFLINE, UNPAIRED
}
