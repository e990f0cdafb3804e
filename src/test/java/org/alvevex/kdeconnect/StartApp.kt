package org.alvevex.kdeconnect

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayLinkProvider
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.UserInterface.CustomDevicesActivity
import org.alvevex.kdeconnect.UserInterface.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire runs it only when named): the app under Robolectric
 * (there is no device here) opens MainActivity and runs for -Dstart.seconds, printing the home lists
 * whenever they change, then leaves target/home.png and target/home.txt.
 * -Dstart.hosts=a,b sets the custom device list, -Dstart.relay=host:port turns the relay on there, and
 * -Dstart.accept=true accepts incoming pairing requests as a user tapping Accept would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<KdeConnect>()
        System.getProperty("start.hosts")?.let { CustomDevicesActivity.saveCustomDeviceList(app, it.split(",")) }
        System.getProperty("start.relay")?.let {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RelayLinkProvider.PREF_HOST, it).putBoolean(RelayLinkProvider.PREF_ENABLED, true).commit()
        }
        BackgroundService.ForceRefreshConnections(app)
        println("This device: ${DeviceHelper.getDeviceName(app)} (${DeviceHelper.getDeviceId(app)})")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "5").toLong() * 1000
        var shown = ""
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (System.getProperty("start.accept") == "true") {
                app.devices.values.filter { it.pairState == Device.PairState.RequestedByPeer }.forEach { it.acceptPairing() }
            }
            val lists = homeLists(app)
            if (lists != shown) println(lists).also { shown = lists }
            Thread.sleep(200)
        } while (System.currentTimeMillis() < end)
        File("target/home.txt").writeText(shown)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/home.png and target/home.txt")
    }

    /** The lists the home screen shows, as text. */
    private fun homeLists(app: KdeConnect): String {
        val devices = app.devices.values.sortedBy { it.name }
        fun line(title: String, list: List<Device>) =
            "$title: " + list.joinToString { "${it.name} [${it.deviceType}${it.connectivityType?.let { c -> ", $c" } ?: ""}]" }
        return listOf(
            line("Connected", devices.filter { it.isPaired && it.isReachable }),
            line("Offline", devices.filter { it.isPaired && !it.isReachable }),
            line("Unpaired (+ tab)", devices.filter { !it.isPaired && it.isReachable }),
        ).joinToString("\n")
    }
}
