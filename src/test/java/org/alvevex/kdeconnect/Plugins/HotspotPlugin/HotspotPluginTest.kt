/*
 * Drives the hotspot plugin through a paired fake peer. The user's toggle sends a toggle request
 * to the peer and shows a toast. A toggle request from the peer gets a reply with enabled false
 * and an error, plus one notification. A state report from the peer becomes a toast naming both
 * the peer and the network. A second test calls the user service directly and expects each
 * command's JSON to report failure with a non-blank error.
 */
package org.alvevex.kdeconnect.Plugins.HotspotPlugin

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.FakeLink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HotspotPluginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Idles the main looper first, so a toast queued on it is shown before the latest toast's text
     * is read.
     */
    private fun toast(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast().toString()
    }

    @Test
    fun toggleRequestFailureAndReply() {
        val link = FakeLink.connect()
        // getValue throws if the connected, paired device has no plugin under this key, which
        // fails the test at once.
        val plugin = link.device.plugins.getValue("HotspotPlugin")

        // Any set-up activity will do as the context here. The next line expects this call to send
        // a request with toggle true.
        plugin.startMainActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(link.next { it.type == "kdeconnect.hotspot.request" }.getBoolean("toggle"))
        assertEquals(app.getString(R.string.hotspot_requesting_toggle, "Peer"), toast())

        // No privileged service here: the toggle asks to enable, fails, replies and notifies.
        link.receive(NetworkPacket("kdeconnect.hotspot.request").apply { set("toggle", true) })
        val reply = link.next { it.type == "kdeconnect.hotspot" }
        assertFalse(reply.getBoolean("enabled"))
        assertEquals(app.getString(R.string.hotspot_shizuku_unavailable), reply.getString("error"))
        // single() throws unless exactly one notification was posted, so a second notification for
        // the failed toggle also fails.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.hotspot_manual_enable_title, "Peer"), shown.extras.getString(Notification.EXTRA_TITLE))

        link.receive(NetworkPacket("kdeconnect.hotspot").apply { set("enabled", true); set("ssid", "Net") })
        assertEquals(app.getString(R.string.hotspot_remote_enabled, "Peer", "Net"), toast())
    }

    @Test
    fun serviceReportsFailedCommands() {
        val service = HotspotUserService(app)
        // The service answers with JSON text. Under Robolectric, enabling must come back as
        // enabled false with an error, not as an exception.
        val state = JSONObject(service.setHotspotEnabled(true))
        assertFalse(state.getBoolean("enabled"))
        assertTrue(state.getString("error").isNotBlank())
        val grant = JSONObject(service.grantSelfPermission("android.permission.POST_NOTIFICATIONS"))
        assertFalse(grant.getBoolean("granted"))
        assertTrue(grant.getString("error").isNotBlank())
    }
}
