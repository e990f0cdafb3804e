/*
 * Tests the relay link provider from end to end against a relay server run as a separate Java
 * process. It reads that process's output lines to see what was registered, dialled and accepted.
 * The single test runs in order: registration, an ignored dial with a wrong proof, and a dial with
 * the right proof. Then come the identity exchange and TLS, RelayPolicy gating of clipboard
 * packets, and joining two channels by token. Last, a restart whose dial pass skips the relayed
 * peer and closes a refused dial. Each step relies on state left by the one before it.
 */
package org.alvevex.kdeconnect.Backends.RelayBackend

import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.Backends.LanBackend.LanLinkProvider
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.DeviceType
import org.alvevex.kdeconnect.FakeLink
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.NetworkPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayLinkProviderTest {
    private val app = ApplicationProvider.getApplicationContext<KdeConnect>()
    /**
     * Port 0 makes the relay pick a free port, which it reports in its listening line.
     */
    private val relay = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/relay/Relay.java", "0")
        .redirectErrorStream(true).start()
    /**
     * Copy-on-write lets the reader thread append while the test thread scans the list without
     * locking.
     */
    private val relayOut = CopyOnWriteArrayList<String>()
    private var provider: RelayLinkProvider? = null
    private var peer: Socket? = null

    @After
    fun tearDown() {
        // Each step checks for null. Closing the peer socket can throw, so that call is wrapped
        // before the relay process is destroyed.
        provider?.onStop()
        runCatching { peer?.close() }
        relay.destroy()
    }

    /**
     * Returns the first matching line, so a repeated prefix always gives the earliest one. After
     * the timeout it throws with the whole output.
     */
    private fun awaitRelay(prefix: String, seconds: Int = 20): String {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            relayOut.firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("relay never printed '$prefix': $relayOut")
    }

    /**
     * Reads one byte at a time up to a newline or end of stream and turns each byte into a char.
     * At end of stream it returns what was read so far.
     */
    private fun Socket.readLine() = generateSequence { getInputStream().read().takeIf { it != -1 && it != '\n'.code } }
        .map { it.toChar() }.joinToString("")

    /** Sockets of this machine to the relay's [port] that the relay closed and that are still open here. */
    private fun halfClosedTo(port: Int) = listOf("/proc/net/tcp", "/proc/net/tcp6").flatMap { java.io.File(it).readLines().drop(1) }
        .map { it.trim().split(Regex("\\s+")) }.count { it[2].substringAfterLast(':').toInt(16) == port && it[3] == "08" }

    /** A paired peer dials through the stand-in relay: a wrong proof is ignored, the right one reaches relayAccept. */
    @Test
    fun acceptsRelayDialOnlyWithPairingProof() {
        // The reader must start before awaitRelay, which only watches relayOut.
        thread(isDaemon = true) { relay.inputStream.bufferedReader().forEachLine { relayOut.add(it) } }
        // The port is the last word of the line: "listening on port 40123" gives 40123.
        val port = awaitRelay("listening on port ").substringAfterLast(' ').toInt()
        // commit() writes at once, so the provider started below reads both values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(RelayLinkProvider.PREF_HOST, "127.0.0.1:$port").putBoolean(RelayLinkProvider.PREF_ENABLED, true).commit()
        // The peer "relaypeer" is paired; our own certificate stands in for its one.
        SslHelper.storeDeviceCertificate(app, "relaypeer", SslHelper.certificate)
        // Replace the app's relay provider (started while disabled) by one that registers at once.
        BackgroundService.linkProviders.filterIsInstance<RelayLinkProvider>().forEach { it.onStop() }
        // single() fails the test unless the app runs exactly one LAN provider, which the relay
        // provider is built with.
        val lan = BackgroundService.linkProviders.filterIsInstance<LanLinkProvider>().single()
        // Started only after the preferences are written, so it registers at once.
        provider = RelayLinkProvider(app, lan).apply { onStart() }
        val me = DeviceHelper.getDeviceId(app)
        awaitRelay("register $me")

        // Each dial opens its own control socket and sends one JSON line. The 10-second read
        // timeout stops a missing answer from hanging the test.
        fun dial(auth: String) = Socket("127.0.0.1", port).apply {
            soTimeout = 10_000
            getOutputStream().write("{\"cmd\":\"dial\",\"deviceId\":\"$me\",\"from\":\"relaypeer\",\"auth\":\"$auth\"}\n".toByteArray())
        }
        // A wrong proof, 64 characters long.
        val bad = dial("0".repeat(64))
        // The token the relay passed to the app for this dial. It is kept to check later that the
        // app never accepted it.
        val badToken = awaitRelay("dial relaypeer -> $me: incoming ").substringAfterLast(' ')
        // The correct proof, as the app itself computes it for relaypeer.
        val good = dial(RelayLinkProvider.pairAuth(app, "relaypeer")!!)
        peer = good
        // The good dial gets an ok line back.
        assertEquals("{\"cmd\":\"ok\"}", good.readLine())
        // The app read the bad dial's event first and opened no data connection for it.
        bad.soTimeout = 300
        // A read timeout shows the bad dial got no answer but was not closed either, since a
        // closed stream would return -1.
        assertThrows(SocketTimeoutException::class.java) { bad.getInputStream().read() }
        assertTrue(relayOut.none { it.startsWith("accept $badToken") })
        bad.close()

        // relayAccept answers the dialer's identity with its own, then TLS with the stored certificate.
        val identity = DeviceInfo("relaypeer", "Relay Peer", DeviceType.DESKTOP, 8, emptySet(), emptySet()).toIdentityPacket()
        // Sent in plain text before TLS. The line sent back carries the app's own id.
        good.getOutputStream().write(identity.serialize().toByteArray())
        assertEquals(me, NetworkPacket.unserialize(good.readLine()).getString("deviceId"))
        // The test takes the TLS client role over the same socket.
        val tls = SslHelper.getSslSocket(good, isClient = true).apply { startHandshake() }
        peer = tls
        val deadline = System.currentTimeMillis() + 10_000
        // Polls because the device gets its link some time after the handshake.
        while (app.getDevice("relaypeer")?.connectivityType == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("RelayLink", app.getDevice("relaypeer")?.connectivityType)
        assertTrue(LanLinkProvider.isRelayed("relaypeer"))

        // RelayPolicy: clipboard crosses the relay only once allowed; a direct link always passes it.
        val clipboard = NetworkPacket("kdeconnect.clipboard")
        val ignore = object : Device.SendPacketStatusCallback() {
            override fun onSuccess() {}
            override fun onFailure(e: Throwable) {}
        }
        // Clipboard is refused over the relay while PREF_ALLOW_CLIPBOARD is unset. A hotspot
        // packet goes through without any setting.
        assertFalse(app.getDevice("relaypeer")!!.sendPacketBlocking(clipboard, ignore))
        assertTrue(app.getDevice("relaypeer")!!.sendPacketBlocking(NetworkPacket("kdeconnect.hotspot"), ignore))
        // A device on a direct FakeLink sends clipboard anyway, so the check applies only to
        // relayed links.
        assertTrue(FakeLink.connect(paired = false).device.sendPacketBlocking(clipboard, ignore))
        // commit() so the next send sees the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(RelayPolicy.PREF_ALLOW_CLIPBOARD, true).commit()
        assertTrue(app.getDevice("relaypeer")!!.sendPacketBlocking(clipboard, ignore))

        // openChannel: two data channels for the open pipe's token are joined; an unknown token is refused.
        val token = relayOut.last { it.startsWith("dial relaypeer -> $me: incoming ") }.substringAfterLast(' ')
        var other: Socket? = null
        // Both ends open a channel with the same token. One runs on another thread so both calls
        // are in progress at once.
        val opener = thread { other = RelayLinkProvider.openChannel(app, token) }
        RelayLinkProvider.openChannel(app, token).use { mine ->
            opener.join(10_000)
            // A line written on one channel arrives on the other, which shows the two are joined.
            mine.getOutputStream().write("hello\n".toByteArray())
            assertEquals("hello", other!!.readLine())
        }
        other!!.close()
        // An unknown token ends in an IOException instead of a socket.
        assertThrows(java.io.IOException::class.java) { RelayLinkProvider.openChannel(app, "unknown") }

        // A restart registers once; its dial pass skips the paired relayed peer and closes the refused dial to an offline one.
        tls.outputStream.write(NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", true) }.serialize().toByteArray())
        val asked = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the pair request sent over TLS to arrive.
        while (app.getDevice("relaypeer")!!.pairState != Device.PairState.RequestedByPeer && System.currentTimeMillis() < asked) Thread.sleep(20)
        app.getDevice("relaypeer")!!.acceptPairing()
        assertTrue(app.getDevice("relaypeer")!!.isPaired)
        // The restart checks what a fresh start does while a paired peer is already linked through
        // the relay.
        provider!!.onStop()
        provider!!.onStart()
        // offlinepeer is made known and given a stored certificate, so the dial pass has a target
        // that the relay reports as offline.
        FakeLink.connect(FakeLink.info("offlinepeer"))
        SslHelper.storeDeviceCertificate(app, "offlinepeer", SslHelper.certificate)
        // Allows 30 seconds for the dial pass to reach offlinepeer.
        awaitRelay("dial $me -> offlinepeer: offline", seconds = 30)
        val closed = System.currentTimeMillis() + 5_000
        // Waits until the app has closed its end of every connection the relay closed, such as the
        // refused dial.
        while (halfClosedTo(port) > 0 && System.currentTimeMillis() < closed) Thread.sleep(50)
        assertEquals(0, halfClosedTo(port))
        // Two registrations: one from the first start and one from the restart.
        assertEquals(2, relayOut.count { it == "register $me" })
        // The app never dialled relaypeer, which was already linked through the relay.
        assertTrue(relayOut.none { it.startsWith("dial $me -> relaypeer") })
    }
}
