package org.alvevex.kdeconnect.UserInterface.compose

/** Pages of the home screen's bottom bar. */
enum class HomeTab {
    DEVICES,
    ADD,
    SETTINGS
}
