/*
 * Displays a stream from a peer device and sends input back to it. onCreate builds the views in
 * code and then waits for the SurfaceView's surface. Once the surface exists, startReceiver
 * creates a DisplayStreamReceiver over USB, a USB accessory or UDP. It then replies with one
 * packet saying whether it is ready, over which transport and with which codec. Keys from the
 * on-screen keyboard go back as input packets, and touches do too, but only when the plugin has
 * recorded pointer injection for this device. A 500 ms loop shows the receiver's status line once
 * frames decode. The static active reference lets finishActive close the running viewer.
 */
package org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.garravio.zorin_connect.R
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin.RemoteDisplayPlugin.Companion.PACKET_TYPE_REMOTEDISPLAY
import org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin.RemoteDisplayPlugin.Companion.PACKET_TYPE_REMOTEDISPLAY_INPUT
import org.alvevex.kdeconnect.UserInterface.PluginSettingsFragment

/**
 * Shows the peer's stream: a [DisplayStreamReceiver] decodes into a SurfaceView, the peer is told
 * where to send, and keys and (when the peer injects pointers) touches go back as input packets.
 */
class RemoteDisplayActivity : Activity() {

    private lateinit var device: Device
    private lateinit var surfaceView: SurfaceView
    private lateinit var status: TextView
    private var receiver: DisplayStreamReceiver? = null
    /**
     * Set only while an accessory stream is open, so stopReceiver can close it.
     */
    private var accessoryFd: ParcelFileDescriptor? = null
    private var stateText = ""
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every 500 ms until onDestroy removes it; the first run happens at the end of
     * onCreate.
     */
    private val refresh = object : Runnable {
        override fun run() {
            val r = receiver
            // Until the first frame is decoded, the text set by startReceiver is shown instead,
            // whether that is waiting or failed.
            status.text = if (r != null && r.framesDecoded > 0) r.statusLine() else stateText
            handler.postDelayed(this, 500)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown or missing device id ends the activity before any view is built.
        device = KdeConnect.getInstance().getDevice(intent.getStringExtra("deviceId")) ?: return finish()
        active = WeakReference(this)

        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        surfaceView = SurfaceView(this)
        root.addView(surfaceView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        status = TextView(this).apply { setTextColor(Color.WHITE); setBackgroundColor(0x80000000.toInt()) }
        root.addView(status, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START))
        val keyboard = TklKeyboardView(this).apply { visibility = View.GONE }
        keyboard.onKey = object : TklKeyboardView.OnKey {
            override fun onKey(out: String?, special: Int, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean) {
                device.sendPacket(NetworkPacket(PACKET_TYPE_REMOTEDISPLAY_INPUT).apply {
                    // The key field is left out when the keyboard gives no text, as for a special
                    // key, but the modifiers are always sent.
                    out?.let { set("key", it) }
                    set("specialKey", special)
                    set("ctrl", ctrl)
                    set("alt", alt)
                    set("shift", shift)
                    set("super", meta)
                })
            }
        }
        root.addView(keyboard, FrameLayout.LayoutParams(MATCH_PARENT, keyboard.preferredHeight, Gravity.BOTTOM))
        root.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_action_keyboard_24dp)
            contentDescription = getString(R.string.remotedisplay_show_keyboard)
            // isShown is false for a GONE view, so each tap flips between GONE and VISIBLE.
            setOnClickListener { keyboard.visibility = if (keyboard.isShown) View.GONE else View.VISIBLE }
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)

        surfaceView.setOnTouchListener { v, e -> sendPointer(v, e) }
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            // The receiver lives as long as the surface does: it starts when the surface is
            // created and stops when it is destroyed, so decoding does not outlast the surface.
            override fun surfaceCreated(holder: SurfaceHolder) = startReceiver(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = stopReceiver()
        })
        stateText = getString(R.string.remotedisplay_connecting)
        refresh.run()
    }

    private fun startReceiver(surface: Surface) {
        // surfaceCreated can arrive again after a stop, and this check keeps a running receiver
        // from being started twice.
        if (receiver != null) return
        // The callback asks the peer for a key frame. The codec falls back to h264 when the intent
        // names none.
        val r = DisplayStreamReceiver(surface, intent.getStringExtra("codec") ?: "h264") {
            device.sendPacket(NetworkPacket(PACKET_TYPE_REMOTEDISPLAY).apply { set("requestKeyframe", true) })
        }
        receiver = r
        // Size reports may come off the main thread, so the layout change is posted to it.
        r.onVideoSize = { w, h -> runOnUiThread { fitPicture(w, h) } }
        // A missing or non-numeric preference gives 60 fps.
        val fps = getSharedPreferences(PluginSettingsFragment.preferencesName("RemoteDisplayPlugin"), Context.MODE_PRIVATE)
            .getString("remotedisplay_fps", null)?.toIntOrNull() ?: 60
        // A desktop sends its own screen, so its size is left to the receiver's default; an
        // extended display takes this screen's size.
        val metrics = resources.displayMetrics
        val desktop = intent.getBooleanExtra("desktop", false)
        val w = if (desktop) 0 else metrics.widthPixels
        val h = if (desktop) 0 else metrics.heightPixels
        val reply = NetworkPacket(PACKET_TYPE_REMOTEDISPLAY)
        var failure: String? = null
        // usb takes precedence over usbAccessory. Without either, UDP is used and the reply
        // carries the listening port and addresses. start returns null on failure, which makes
        // started false.
        val started = when {
            intent.getBooleanExtra("usb", false) -> r.startUsb(w, h, fps).also { reply["transport"] = "usb" }
            intent.getBooleanExtra("usbAccessory", false) -> {
                reply["transport"] = "accessory"
                val input = openAccessory { failure = getString(it) }
                input != null && r.startAccessory(w, h, fps, input)
            }
            else -> r.start(w, h, fps)?.also {
                reply["transport"] = "udp"
                reply["port"] = it.port
                reply["addresses"] = it.addresses
            } != null
        }
        reply["ready"] = started
        if (started) {
            reply["codec"] = r.activeCodec
            stateText = getString(if (reply.getString("transport") == "udp") R.string.remotedisplay_waiting else R.string.remotedisplay_usb_waiting)
        } else {
            // The receiver's own error takes priority. With no accessory attached, for example,
            // the reason is that message unless the receiver set lastError.
            val reason = r.lastError ?: failure ?: "failed"
            reply["error"] = reason
            stateText = getString(R.string.remotedisplay_failed, reason)
        }
        // The reply is sent on failure too, with ready false and the error, so the peer learns the
        // outcome either way.
        device.sendPacket(reply)
    }

    /** The first attached accessory as a stream, or null after reporting why through [fail]. */
    private fun openAccessory(fail: (Int) -> Unit): InputStream? {
        val usb = getSystemService(UsbManager::class.java)
        val accessory = usb?.accessoryList?.firstOrNull()
            ?: return null.also { fail(R.string.remotedisplay_usb_no_accessory) }
        if (!usb.hasPermission(accessory)) return null.also { fail(R.string.remotedisplay_usb_denied) }
        val fd = runCatching { usb.openAccessory(accessory) }.getOrNull()
            ?: return null.also { fail(R.string.remotedisplay_usb_open_failed) }
        // The descriptor is kept so stopReceiver can close it; the stream itself goes to the
        // receiver.
        accessoryFd = fd
        return FileInputStream(fd.fileDescriptor)
    }

    /** Keeps the picture's aspect: the SurfaceView is sized to fit the screen and centred. */
    private fun fitPicture(w: Int, h: Int) {
        val parent = surfaceView.parent as? View ?: return
        // Picks the smaller ratio so the whole picture fits. For example, a 1920x1080 video in a
        // 1080x2400 parent gives min(0.5625, 2.22) = 0.5625, which makes a 1080x607 view.
        val scale = minOf(parent.width.toFloat() / w, parent.height.toFloat() / h)
        // A parent that is not yet laid out has zero size, which gives a scale of 0, and then the
        // layout is left unchanged.
        if (scale <= 0f) return
        surfaceView.layoutParams = FrameLayout.LayoutParams((w * scale).toInt(), (h * scale).toInt(), Gravity.CENTER)
    }

    private fun sendPointer(v: View, e: MotionEvent): Boolean {
        // Returning false leaves the touch unconsumed when the peer does not inject pointers.
        if (RemoteDisplayPlugin.hostPointerInjection[device.deviceId] != true) return false
        val action = when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> "down"
            MotionEvent.ACTION_MOVE -> "move"
            // A cancelled gesture is sent as up, so the pointer is released on the peer.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> "up"
            else -> return false
        }
        // Coordinates are sent as fractions of the view, so a touch at x=540 in a 1080-wide view
        // sends 0.5. coerceAtLeast(1) avoids dividing by a zero width, and coerceIn clamps drags
        // that leave the view.
        device.sendPacket(NetworkPacket(PACKET_TYPE_REMOTEDISPLAY_INPUT).apply {
            set("pointer", action)
            set("x", (e.x / v.width.coerceAtLeast(1)).coerceIn(0f, 1f).toDouble())
            set("y", (e.y / v.height.coerceAtLeast(1)).coerceIn(0f, 1f).toDouble())
        })
        return true
    }

    private fun stopReceiver() {
        receiver?.stop()
        receiver = null
        // Closing the descriptor can throw; the error is ignored so the teardown still completes.
        runCatching { accessoryFd?.close() }
        accessoryFd = null
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        stopReceiver()
        // A newer viewer may already own active, so only a reference to this instance is cleared.
        if (active?.get() === this) active = null
        super.onDestroy()
    }

    companion object {
        private var active: WeakReference<RemoteDisplayActivity>? = null

        /** Ends the viewer that is running, if any. */
        @JvmStatic
        fun finishActive() {
            // finish runs on that activity's UI thread, so this can be called from any thread.
            active?.get()?.let { it.runOnUiThread { it.finish() } }
        }
    }
}
