/*
 * Value holder for a device card; the notice defaults to null and the connection icons to an empty
 * list.
 */
package org.alvevex.kdeconnect.UserInterface.compose

data class DeviceCardModel(
    val deviceId: String,
    val name: String,
    val iconRes: Int,
    val protocolNotice: String? = null,
    val connectionIconsRes: List<Int> = emptyList()
)
