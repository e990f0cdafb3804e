/*
 * Exercises the remote display viewer against a fake paired peer. A start request launches the
 * activity, and surface callbacks from a proxy holder lead it to answer with a ready packet.
 * Datagrams sent to the announced UDP port get decoded, then keyboard and pointer input go out to
 * the peer and a stop request finishes the viewer. Other tests cover the adb and accessory USB
 * modes, and a peer reached only over a link named RelayLink. The link field is built per test
 * instance, so every test starts with its own connected, paired peer.
 */
package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

import android.app.Application
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import java.lang.reflect.Proxy
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.FakeLink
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
class RemoteDisplayActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val link = FakeLink.connect()

    /**
     * Every request carries a usbMode, left empty for the plain network case and for stop.
     */
    private fun request(action: String, usbMode: String = "") = link.receive(
        NetworkPacket("kdeconnect.remotedisplay.request").apply { set("action", action); set("usbMode", usbMode) })

    /** Starts the viewer the way a start request does, gives it a surface; returns its root and its answer. */
    private fun start(usbMode: String): Pair<ViewGroup, NetworkPacket> {
        request("start", usbMode)
        // nextStartedActivity takes the intent the plugin started for the start request. The
        // viewer is built from that intent, so it receives the plugin's extras.
        val activity = Robolectric.buildActivity(RemoteDisplayActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // A dynamic proxy implements SurfaceHolder: getSurface returns a real Surface over a
        // SurfaceTexture, and every other method returns null.
        val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") Surface(SurfaceTexture(0)) else null
        } as SurfaceHolder
        // Only after every registered callback gets surfaceCreated does this wait for the first
        // sent packet that has a ready field.
        shadowOf(root.getChildAt(0) as SurfaceView).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        return root to link.next { it.has("ready") }
    }

    @Test
    fun streamDecodedKeysAndPointerSentStopFinishes() {
        val (root, ready) = start("")
        assertTrue(ready.getBoolean("ready"))
        assertEquals("udp", ready.getString("transport"))
        assertEquals("h264", ready.getString("codec"))
        // The UDP answer must list at least one address for the sender to reach.
        assertFalse(ready.getStringList("addresses")!!.isEmpty())
        // The viewer also asks for a keyframe. next() removes that packet, so later searches do
        // not match it.
        link.next { it.getBoolean("requestKeyframe") }

        // One-fragment keyframes (a single 2-byte NAL unit) until the overlay counts a decoded frame.
        val status = root.children.first { it is TextView } as TextView
        // Up to 100 tries. Each try sends one datagram, sleeps 50 ms of real time while it is
        // received, then advances the main looper 500 ms so the overlay text can update.
        DatagramSocket().use { socket ->
            for (id in 1..100) {
                // The pieces add up to exactly 4 + 4 + 2 + 2 + 1 + 3 + 4 + 2 = 22 bytes, so the
                // allocation is filled with nothing left over. The id changes every pass, so no
                // two datagrams are alike.
                val data = ByteBuffer.allocate(22).put("HDSP".toByteArray()).putInt(id).putShort(0).putShort(1)
                    .put(1).put(ByteArray(3)).putInt(2).put(0x65).put(0x88.toByte()).array()
                socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), ready.getInt("port")))
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                if (Regex("decoded=[1-9]").containsMatchIn(status.text)) break
            }
        }
        // status.text is the failure message, so a failed run shows the overlay's last text.
        assertTrue(status.text.toString(), Regex("decoded=[1-9]").containsMatchIn(status.text))

        // Clicking the first ImageButton under the root must make the keyboard view visible.
        root.children.first { it is ImageButton }.performClick()
        val keyboard = root.children.first { it is TklKeyboardView }
        assertEquals(View.VISIBLE, keyboard.visibility)
        // The keyboard is laid out in a fixed 1000 x 300 box so that the touch point (440, 275)
        // falls on the space bar.
        keyboard.layout(0, 0, 1000, 300)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 440f, 275f, 0)) // the space bar
        }
        // The down and up pair must yield an input packet whose key is a single space and whose
        // ctrl flag is false.
        val key = link.next { it.type == "kdeconnect.remotedisplay.input" }
        assertEquals(" ", key.getString("key"))
        assertFalse(key.getBoolean("ctrl"))

        // Pointer packets are expected only after the peer announces pointerInjection. Then a
        // touch-down at (0, 0) on the surface view must send "down".
        link.receive(NetworkPacket("kdeconnect.remotedisplay").apply { set("pointerInjection", true) })
        root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals("down", link.next { it.has("pointer") }.getString("pointer"))

        request("stop")
        // A stop request from the peer must finish the viewer.
        assertTrue((root.context as RemoteDisplayActivity).isFinishing)
    }

    @Test
    fun usbStartsToldToPeer() {
        // Robolectric has no abstract local sockets: the adb route fails and says why.
        val adb = start("adb").second
        assertFalse(adb.getBoolean("ready"))
        // The adb route answers with ready false and an error text with a fixed opening.
        assertTrue(adb.getString("error").startsWith("Could not open the USB socket"))

        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // An accessory is attached to the shadow UsbManager and permission for it is granted. With
        // that, the accessory mode answers ready with transport "accessory".
        val accessory = UsbAccessory("Maker", "Display", null, "1", null, "serial")
        usb.setAttachedUsbAccessory(accessory)
        usb.grantPermission(accessory)
        val ready = start("accessory").second
        assertTrue(ready.getBoolean("ready"))
        assertEquals("accessory", ready.getString("transport"))
    }

    @Test
    fun startWithoutLanIsRefusedAndViewRequestOpensViewer() {
        // The peer "Far" is connected only over a link named RelayLink. Its start request gets
        // ready false with error "no-wifi", and a toast naming the peer.
        val relayed = FakeLink.connect(FakeLink.info("far", name = "Far"), linkName = "RelayLink")
        relayed.receive(NetworkPacket("kdeconnect.remotedisplay.request").apply { set("action", "start") })
        val refusal = relayed.next { it.has("ready") }
        assertFalse(refusal.getBoolean("ready"))
        assertEquals("no-wifi", refusal.getString("error"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.remotedisplay_needs_wifi, "Far"), ShadowToast.getTextOfLatestToast())

        // Over that same link, a viewRequest still launches RemoteDisplayActivity with the desktop
        // extra set to true.
        relayed.receive(NetworkPacket("kdeconnect.remotedisplay").apply { set("viewRequest", true) })
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(RemoteDisplayActivity::class.java.name, viewer.component!!.className)
        assertTrue(viewer.getBooleanExtra("desktop", false))
    }
}
