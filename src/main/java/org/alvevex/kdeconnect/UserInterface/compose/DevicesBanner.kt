package org.alvevex.kdeconnect.UserInterface.compose

/**
 * Status banner shown on the devices screen.
 */
enum class DevicesBanner {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based comparison.
     */
    NONE,
    DEFAULT,
    NO_WIFI,
    NOT_TRUSTED,
    NO_NOTIFICATIONS
}
