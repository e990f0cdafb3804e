/*
 * Lets two paired devices switch a hotspot on one of them. The side that starts the action sends a
 * request packet. The side that receives it applies the change through HotspotController and
 * replies with a status packet. Requests are handled on a background thread, and status replies
 * are shown as toasts on the main thread. When a change fails on the receiving side, a
 * notification points the user to the system tethering settings so the hotspot can be switched by
 * hand. Both packet types are declared as supported and outgoing, so the plugin can play either
 * role.
 */
package org.alvevex.kdeconnect.Plugins.HotspotPlugin

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.Helpers.NotificationHelper
import org.alvevex.kdeconnect.Helpers.ThreadHelper
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.Plugins.Plugin
import org.alvevex.kdeconnect.Plugins.PluginFactory

@PluginFactory.LoadablePlugin
class HotspotPlugin : Plugin() {

    /**
     * Last enabled value from a remote status packet; false when the packet omits it.
     */
    private var remoteEnabled = false

    override fun getDisplayName(): String = context.getString(R.string.pref_plugin_hotspot)

    override fun getDescription(): String = context.getString(R.string.pref_plugin_hotspot_desc)


    /**
     * Returns true for the two hotspot packet types and false for any other packet, leaving it
     * unhandled.
     */
    override fun onPacketReceived(np: NetworkPacket): Boolean {
        when (np.type) {
            PACKET_TYPE_HOTSPOT_REQUEST -> handleRequest(np)
            PACKET_TYPE_HOTSPOT -> {
                remoteEnabled = np.getBoolean("enabled", false)
                val error = np.getStringOrNull("error")
                if (error != null) {
                    Log.w("HotspotPlugin", "Remote hotspot error: $error")
                    // Errors that mention tethering permission, missing access or the mainline
                    // network stack get a message asking for a manual change; any other error is
                    // shown verbatim with the device name.
                    val msg = if (
                        error.contains("TETHERING_PERMISSION", ignoreCase = true) ||
                        error.contains("does not have access", ignoreCase = true) ||
                        error.contains("MAINLINE_NETWORK_STACK", ignoreCase = true)
                    ) context.getString(R.string.hotspot_needs_manual, device.name)
                    else context.getString(R.string.hotspot_remote_error, device.name, error)
                    toast(msg)
                } else {
                    val ssid = np.getStringOrNull("ssid")
                    // An enabled reply without an SSID still shows the enabled message, with an
                    // empty name.
                    toast(
                        if (remoteEnabled) context.getString(R.string.hotspot_remote_enabled, device.name, ssid ?: "")
                        else context.getString(R.string.hotspot_remote_disabled, device.name),
                    )
                }
            }

            else -> return false
        }
        return true
    }

    /** Phone-side: apply the requested state via Shizuku on a background thread and reply. */
    private fun handleRequest(np: NetworkPacket) {
        // Creating a controller per request costs little, because the bound service is shared
        // through HotspotController's companion object.
        val controller = HotspotController(context)
        // Runs off the packet thread because binding the service can block for up to 15 seconds.
        ThreadHelper.execute {
            // Starts as the raw "enable" value, which the failure notification uses when no change
            // is attempted, as on Android versions before R.
            var wanted = np.getBoolean("enable", false)
            val state = when {
                // Hotspot control is attempted only on Android 11 (R) and later; older versions
                // get an error state without Shizuku being touched.
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R ->
                    HotspotState(error = context.getString(R.string.hotspot_unsupported_android))

                // Report the current state, or resolve the wanted state and apply it.
                np.getBoolean("requestState", false) -> controller.getState()

                else -> {
                    // A toggle reads the current state first and requests the opposite, so enabled
                    // true gives wanted false. If that read fails, its state defaults to disabled,
                    // so the toggle tries to enable.
                    wanted = if (np.getBoolean("toggle", false)) {
                        val enabled = controller.getState().enabled
                        Log.i("HotspotPlugin", "Remote asked to toggle hotspot; currently enabled=$enabled")
                        !enabled
                    } else {
                        np.getBoolean("enable", false).also {
                            Log.i("HotspotPlugin", "Remote requested hotspot enable=$it")
                        }
                    }
                    controller.setEnabled(wanted)
                }
            }

            // A failed change request: tell the user to toggle the hotspot manually.
            if (state.error != null && !np.getBoolean("requestState", false)) {
                // Pure state queries never notify, even when they fail; their error still goes
                // back in the reply.
                notifyManualToggleNeeded(wanted)
            }

            // The reply always carries "enabled"; ssid, password and error are added only when
            // present, and the receiver reads their absence as null.
            device.sendPacket(
                NetworkPacket(PACKET_TYPE_HOTSPOT).apply {
                    set("enabled", state.enabled)
                    state.ssid?.let { set("ssid", it) }
                    state.password?.let { set("password", it) }
                    state.error?.let { set("error", it) }
                },
            )
        }
    }

    override fun getActionName(): String = context.getString(R.string.hotspot_toggle)

    override fun startMainActivity(parentActivity: Activity) {
        // Returns early until the plugin's device is set, because both the packet and the toast
        // need it.
        if (!isDeviceInitialized) return

        // Always sends a toggle, so the remote side picks the new state from its own current
        // state.
        device.sendPacket(
            NetworkPacket(PACKET_TYPE_HOTSPOT_REQUEST).apply {
                set("toggle", true)
            },
        )
        toast(parentActivity.getString(R.string.hotspot_requesting_toggle, device.name))
    }

    /** Phone-side notification telling the user the manual fallback is required. */
    private fun notifyManualToggleNeeded(enable: Boolean) {
        val intent = tetherSettingsIntent()
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications
        // and replaces its intent each time; FLAG_IMMUTABLE stops the receiver from altering it.
        val pending = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = context.getString(
            if (enable) R.string.hotspot_manual_enable_title else R.string.hotspot_manual_disable_title,
            device.name,
        )
        // Posted on the high-priority channel and cleared when tapped, which opens the tethering
        // settings.
        val notification = NotificationCompat.Builder(context, NotificationHelper.Channels.HIGHPRIORITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(context.getString(R.string.hotspot_manual_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.hotspot_manual_text)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed ID makes each new manual-toggle notification replace the previous one instead
        // of stacking up.
        NotificationHelper.notifyCompat(
            ContextCompat.getSystemService(context, NotificationManager::class.java)!!,
            MANUAL_TOGGLE_NOTIFICATION_ID,
            notification,
        )
    }

    /**
     * Tries the TetherSettings activity first, then the TETHER_SETTINGS action, using each only if
     * some activity resolves it. The general wireless settings are the last fallback and are
     * returned without a check.
     */
    private fun tetherSettingsIntent(): Intent {
        val direct = Intent(Intent.ACTION_MAIN)
            .setClassName("com.android.settings", "com.android.settings.TetherSettings")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (direct.resolveActivity(context.packageManager) != null) {
            return direct
        }

        return Intent("com.android.settings.TETHER_SETTINGS")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .takeIf { it.resolveActivity(context.packageManager) != null }
            ?: Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }


    private fun toast(text: String) {
        // Posting to the main looper lets this be called from any thread, including the packet
        // handling thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    override fun getSupportedPacketTypes(): Array<String> = arrayOf(
        PACKET_TYPE_HOTSPOT_REQUEST,
        PACKET_TYPE_HOTSPOT,
    )

    override fun getOutgoingPacketTypes(): Array<String> = arrayOf(
        PACKET_TYPE_HOTSPOT_REQUEST,
        PACKET_TYPE_HOTSPOT,
    )

    override fun displayInContextMenu(): Boolean = true

    companion object {
        /**
         * These resolve to "kdeconnect.hotspot.request" and "kdeconnect.hotspot".
         */
        private const val PACKET_TYPE_HOTSPOT_REQUEST = "kdeconnect" + ".hotspot" + ".request"
        private const val PACKET_TYPE_HOTSPOT = "kdeconnect" + ".hotspot"
        private const val MANUAL_TOGGLE_NOTIFICATION_ID = 7314
    }
}
