/*
 * Runs the app's LAN provider against a separate Java process that announces itself over UDP on
 * loopback. startPeer launches that process with its own state folder and collects its output
 * lines on a daemon thread. waitFor polls a condition while draining the main looper and fails
 * after 40 seconds, putting the collected output in the message. One test links to the peer, takes
 * its pair request, accepts it, then checks the stored certificate and the answer the peer
 * printed. The other stores a certificate for the id the peer claims and expects the app to close
 * the connection.
 */
package org.alvevex.kdeconnect.Backends.LanBackend

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Collections
import kotlin.concurrent.thread
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.UserInterface.CustomDevicesActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's LAN provider (started with the app) and the stand-in peer (stubs/peer) on loopback. */
@RunWith(RobolectricTestRunner::class)
class LanLinkProviderTest {
    /**
     * A fresh folder for each test gives the peer its own state.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Synchronized because the reader thread appends while the test thread scans. Iterating still
     * needs synchronized(output), as the waits below do.
     */
    private val output: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private var peer: Process? = null

    @After
    fun stopPeer() {
        // Killed after every test, so no peer goes on announcing into the next one.
        peer?.destroy()
    }

    /** Starts the peer announcing to the app's UDP port on loopback; its stdout and stderr go to [output]. */
    private fun startPeer(state: File, vararg options: String) {
        // Runs a single-file Java source with the current JDK's launcher. The path is relative to
        // the working directory of the test run.
        val command = listOf(System.getProperty("java.home") + "/bin/java", "stubs/peer/Peer.java",
            "--state", state.path, "--announce", "127.0.0.1:${LanLinkProvider.UDP_PORT}") + options
        // stderr is merged into stdout, so the peer's errors show up in a timeout message.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        peer = process
        // A daemon thread, so a reader blocked on the stream cannot keep the JVM running.
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { output.add(it) } }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!condition()) {
            // Robolectric's main looper is paused, so work posted to it runs only when it is idled
            // here.
            shadowOf(Looper.getMainLooper()).idle()
            // Checked only after a failed poll, so a condition that is already true never times
            // out.
            assertTrue("Timed out waiting for $what; peer output: $output", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    @Test
    fun peerLinksAndPairsWithTheApp() {
        // The app also announces to its custom devices: here itself, which it must not link to.
        CustomDevicesActivity.saveCustomDeviceList(context, listOf("127.0.0.1"))
        // The refresh makes the provider pick up the saved list before the peer starts.
        BackgroundService.ForceRefreshConnections(context)
        startPeer(tmp.newFolder(), "--name", "Test peer", "--pair")

        var device: Device? = null
        waitFor("the peer's device on a LAN link") {
            // Found by name, because the peer's id comes from its own state folder.
            device = KdeConnect.getInstance().devices.values.find { it.name == "Test peer" }
            device?.connectivityType == "LanLink"
        }
        val peerDevice = device!!
        // The app's own id must not show up as a device, even though the app announced to itself.
        assertNull(KdeConnect.getInstance().getDevice(DeviceHelper.getDeviceId(context)))
        assertFalse(LanLinkProvider.isRelayed(peerDevice.deviceId))

        waitFor("the peer's pair request") { peerDevice.pairState == Device.PairState.RequestedByPeer }
        peerDevice.acceptPairing()
        waitFor("the stored certificate") { SslHelper.isCertificateStored(context, peerDevice.deviceId) }
        waitFor("the app's answer printed by the peer") {
            synchronized(output) {
                // Only lines that start with { are parsed as JSON. Other peer output is skipped.
                output.any { line ->
                    line.startsWith("{") && JSONObject(line).let {
                        it.getString("type") == "kdeconnect.pair" && it.getJSONObject("body").getBoolean("pair")
                    }
                }
            }
        }
        assertTrue(peerDevice.isPaired)
        // The stored certificate must be byte for byte the one that came with the identity.
        assertArrayEquals(peerDevice.deviceInfo.certificate!!.encoded, SslHelper.getDeviceCertificate(context, peerDevice.deviceId).encoded)
    }

    @Test
    fun pairedDeviceWithAnotherCertificateIsRefused() {
        val state = tmp.newFolder()
        // The peer reads its device id from this file in its state folder, so it claims impostor.
        File(state, "deviceId").writeText("impostor")
        // The app's own certificate is stored under impostor, so the peer's certificate does not
        // match the paired one.
        SslHelper.storeDeviceCertificate(context, "impostor", SslHelper.certificate)
        startPeer(state)

        waitFor("the app to drop the peer") { synchronized(output) { output.any { it.startsWith("peer: closed") } } }
        // Passes if the device was never created or is not reachable.
        assertFalse(KdeConnect.getInstance().getDevice("impostor")?.isReachable == true)
    }
}
