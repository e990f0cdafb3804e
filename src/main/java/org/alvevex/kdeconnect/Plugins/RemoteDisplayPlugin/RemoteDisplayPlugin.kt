/*
 * Handles the remote display packets for one paired device and launches RemoteDisplayActivity in
 * one of two modes. Request packets with action "start" go through startReceiving, which opens the
 * viewer at once for a USB link. For any other link it first needs a LAN link and Android O or
 * newer; otherwise it replies with ready=false and an error code. Plain remote display packets
 * either record the peer's pointer-injection support in a map shared by all instances, or ask to
 * be viewed, which opens the desktop viewer or posts a notification. For desktop and laptop peers
 * the plugin also shows a button that opens the same desktop viewer.
 */
package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.garravio.zorin_connect.R

import java.util.concurrent.ConcurrentHashMap

import org.alvevex.kdeconnect.DeviceType
import org.alvevex.kdeconnect.Helpers.NotificationHelper
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.Plugins.AudioSharingPlugin.CastLog
import org.alvevex.kdeconnect.Plugins.Plugin
import org.alvevex.kdeconnect.Plugins.PluginFactory
import org.alvevex.kdeconnect.UserInterface.PluginSettingsFragment

@PluginFactory.LoadablePlugin
class RemoteDisplayPlugin : Plugin() {

    override fun getDisplayName(): String = context.getString(R.string.pref_plugin_remotedisplay)
    override fun getDescription(): String = context.getString(R.string.pref_plugin_remotedisplay_desc)

    /**
     * Returns true once a packet is handled. A remote display packet with neither the
     * pointerInjection key nor viewRequest=true returns false, while any request packet returns
     * true even when its action is unknown.
     */
    override fun onPacketReceived(np: NetworkPacket): Boolean {
        if (np.type == PACKET_TYPE_REMOTEDISPLAY) {
            // This is checked first, so a packet that carries both pointerInjection and
            // viewRequest only updates the map.
            if (np.has("pointerInjection")) {
                // Remember whether this peer reports pointer injection.
                hostPointerInjection[device.deviceId] = np.getBoolean("pointerInjection", false)
                return true
            }
            if (np.getBoolean("viewRequest", false)) {
                CastLog.add("RECV ${device.name} asks to be viewed")
                openViewerOrNotify()
                return true
            }
            return false
        }
        if (np.type != PACKET_TYPE_REMOTEDISPLAY_REQUEST) return false
        when (np.getString("action", "")) {
            "start" -> startReceiving(
                np.getString("codec", "h264"),
                // "adb" or "accessory" for a USB link, "" otherwise; falls back to the "usb" flag
                np.getString("usbMode", if (np.getBoolean("usb", false)) "adb" else "")
            )
            "stop" -> RemoteDisplayActivity.finishActive()
        }
        return true
    }

    private fun startReceiving(codec: String, usbMode: String) {
        if (!isDeviceInitialized) return
        // A USB link skips the LAN and SDK checks. Any non-empty mode launches the viewer, but
        // only "adb" sets usb=true and only "accessory" sets usbAccessory=true.
        if (usbMode.isNotEmpty()) { // USB link
            context.startActivity(
                Intent(context, RemoteDisplayActivity::class.java)
                    .putExtra("deviceId", device.deviceId)
                    .putExtra("codec", codec)
                    .putExtra("usb", usbMode == "adb")
                    .putExtra("usbAccessory", usbMode == "accessory")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // hasLanLink matches "Lan" in the connectivity type case-insensitively, and a null type
        // counts as no LAN link.
        if (!hasLanLink()) {
            // ready=false is the refusal; error tells the peer why.
            device.sendPacket(NetworkPacket(PACKET_TYPE_REMOTEDISPLAY).apply {
                set("ready", false)
                set("error", "no-wifi")
            })
            toast(context.getString(R.string.remotedisplay_needs_wifi, device.name))
            return
        }
        // Below API 26 the request is refused with "unsupported", and unlike the no-wifi case the
        // user sees no toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            device.sendPacket(NetworkPacket(PACKET_TYPE_REMOTEDISPLAY).apply {
                set("ready", false)
                set("error", "unsupported")
            })
            return
        }
        // The LAN launch carries no usb extras, so the activity gets only the device id and codec.
        context.startActivity(
            Intent(context, RemoteDisplayActivity::class.java)
                .putExtra("deviceId", device.deviceId)
                .putExtra("codec", codec)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Whether the peer is currently connected over a LAN link. */
    private fun hasLanLink(): Boolean = device.connectivityType?.contains("Lan", true) == true

    private fun openViewerOrNotify() {
        val intent = Intent(context, RemoteDisplayActivity::class.java)
            .putExtra("deviceId", device.deviceId)
            .putExtra("desktop", true)
            .putExtra("codec", "h264")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Open the viewer directly only while in the foreground; otherwise post a tap-to-view notification.
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        // Lower importance values mean more important, so this holds only for foreground or more
        // important process states.
        if (processInfo.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            context.startActivity(intent)
            return
        }
        // Using the device id's hash as the request code gives each device its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same device asks again.
        val pending = PendingIntent.getActivity(
            context, device.deviceId.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, NotificationHelper.Channels.HIGHPRIORITY)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.cast_incoming_title, device.name))
            .setContentText(context.getString(R.string.cast_incoming_text))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The fixed id means a view request from any device replaces a notification that is still
        // showing for another.
        NotificationHelper.notifyCompat(
            ContextCompat.getSystemService(context, NotificationManager::class.java),
            CAST_VIEW_NOTIFICATION_ID, notification)
        CastLog.add("RECV app in background; posted tap-to-view notification")
    }

    private fun toast(text: String) {
        // Posting to the main looper lets toast be called from a thread that has no Looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only DESKTOP and LAPTOP peers get the launch button from displayAsButton.
     */
    private fun peerIsDesktop(): Boolean = device.deviceType == DeviceType.DESKTOP ||
            device.deviceType == DeviceType.LAPTOP

    override fun getActionName(): String = context.getString(R.string.remotedisplay_desktop_action)
    override fun getIcon(): Int = R.drawable.ic_device_desktop_32dp
    override fun displayAsButton(context: Context): Boolean = peerIsDesktop()
    /**
     * This opens the desktop viewer without FLAG_ACTIVITY_NEW_TASK because it starts from an
     * existing activity.
     */
    override fun startMainActivity(parentActivity: Activity) {
        parentActivity.startActivity(
            Intent(parentActivity, RemoteDisplayActivity::class.java)
                .putExtra("deviceId", device.deviceId)
                .putExtra("desktop", true)
                .putExtra("codec", "h264")
        )
    }

    override fun hasSettings(): Boolean = true
    override fun getSettingsFragment(activity: Activity): PluginSettingsFragment =
        PluginSettingsFragment.newInstance(pluginKey, R.xml.remotedisplayplugin_preferences)

    /**
     * REMOTEDISPLAY_INPUT is only sent, never received, so onPacketReceived has no branch for it.
     */
    override fun getSupportedPacketTypes(): Array<String?> = arrayOf(PACKET_TYPE_REMOTEDISPLAY_REQUEST, PACKET_TYPE_REMOTEDISPLAY)
    override fun getOutgoingPacketTypes(): Array<String?> = arrayOf(PACKET_TYPE_REMOTEDISPLAY, PACKET_TYPE_REMOTEDISPLAY_INPUT)
    override fun displayInContextMenu(): Boolean = false

    companion object {
        private const val TAG = "RemoteDisplayPlugin"
        const val PACKET_TYPE_REMOTEDISPLAY_REQUEST = "kdeconnect.remotedisplay.request"
        const val PACKET_TYPE_REMOTEDISPLAY = "kdeconnect.remotedisplay"
        const val PACKET_TYPE_REMOTEDISPLAY_INPUT = "kdeconnect.remotedisplay.input"
        // Pointer-injection support reported by each peer, keyed by device id.
        val hostPointerInjection = ConcurrentHashMap<String, Boolean>()

        /**
         * This single id is shared by every device's tap-to-view notification.
         */
        private const val CAST_VIEW_NOTIFICATION_ID = 7319
    }
}
