package org.alvevex.kdeconnect.Backends.RelayBackend

import android.content.Context
import androidx.preference.PreferenceManager
import org.alvevex.kdeconnect.Backends.LanBackend.LanLinkProvider

/**
 * Privacy policy for traffic that crosses a relay link: everything
 * routed through a relay is observable by its operator.
 *
 * Content families are opt-in, default OFF. All other packet types
 * are never blocked.
 */
object RelayPolicy {
    const val PREF_ALLOW_CLIPBOARD = "relay_allow_clipboard"
    const val PREF_ALLOW_NOTIFICATIONS = "relay_allow_notifications"
    const val PREF_ALLOW_REMOTE_INPUT = "relay_allow_remote_input"

    private val CLIPBOARD = setOf(
        "kdeconnect.clipboard",
        "kdeconnect.clipboard.connect",
    )

    private val NOTIFICATIONS = setOf(
        "kdeconnect.notification",
        "kdeconnect.notification.request",
        "kdeconnect.notification.reply",
        "kdeconnect.notification.action",
    )

    // Remote control of the other device; only the outbound
    // direction is restricted.
    private val REMOTE_INPUT = setOf(
        "kdeconnect.mousepad.request",
        "kdeconnect.mousepad.echo",
        "kdeconnect.mousepad.keyboardstate",
        "kdeconnect.presenter",
    )

    /** True when this packet must not cross [deviceId]'s relay link. */
    @JvmStatic
    fun blocks(
        context: Context,
        type: String,
        deviceId: String,
        outbound: Boolean,
    ): Boolean {
        // Types outside the three families return false before any preference is read.
        val contentFamily = type in CLIPBOARD
            || type in NOTIFICATIONS
            || type in REMOTE_INPUT
        if (!contentFamily) return false
        // Only relayed links are restricted; the same packet over a direct link passes.
        if (!LanLinkProvider.isRelayed(deviceId)) return false

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // For example, a "kdeconnect.clipboard" packet on a relayed link is blocked when the
        // preference was never set, since it defaults to false.
        return when (type) {
            in CLIPBOARD ->
                !prefs.getBoolean(PREF_ALLOW_CLIPBOARD, false)

            in NOTIFICATIONS ->
                !prefs.getBoolean(PREF_ALLOW_NOTIFICATIONS, false)

            in REMOTE_INPUT ->
                outbound && !prefs.getBoolean(PREF_ALLOW_REMOTE_INPUT, false)

            else -> false
        }
    }
}
