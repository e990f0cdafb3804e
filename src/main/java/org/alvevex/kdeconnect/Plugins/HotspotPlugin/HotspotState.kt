/*
 * Immutable result of a hotspot query or change, with error set on failure.
 */
package org.alvevex.kdeconnect.Plugins.HotspotPlugin

data class HotspotState(
    val enabled: Boolean = false,
    val ssid: String? = null,
    val password: String? = null,
    val error: String? = null,
)
