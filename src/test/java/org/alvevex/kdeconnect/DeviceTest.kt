/*
 * Checks Device's pairing and packet rules using FakeLink, which links a device to the app and
 * lets the test inject packets and read what was sent. One case accepts a peer's request and finds
 * it stored when a new Device is built from the same id. Another rejects a request, and a third
 * lets the app's own request time out. The rest check that plugins get packets only from paired
 * devices, what a lost link leaves behind, and that the app's own id stays stable and appears in
 * its certificate.
 */
package org.alvevex.kdeconnect

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin.RemoteDisplayPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = ApplicationProvider.getApplicationContext<KdeConnect>()
    /**
     * Builds a pair packet. true asks for or accepts pairing, and false rejects or unpairs.
     */
    private fun pair(pair: Boolean) = NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", pair) }

    @Test
    fun acceptedPairingPersistsAcrossRestart() {
        // A certificate is given because accepting stores it, as checked below.
        val info = FakeLink.info("laptop_1", DeviceType.LAPTOP).copy(certificate = SslHelper.certificate)
        val link = FakeLink.connect(info, paired = false)
        val device = app.getDevice("laptop_1")!!
        link.receive(pair(true))
        assertEquals(Device.PairState.RequestedByPeer, device.pairState)
        device.acceptPairing()
        // The answer sent back is a pair packet with pair set to true.
        assertTrue(link.next { it.type == NetworkPacket.PACKET_TYPE_PAIR }.getBoolean("pair"))
        assertTrue(device.isPaired)
        // Exactly these two plugins are loaded once the device is paired.
        assertEquals(setOf("HotspotPlugin", "RemoteDisplayPlugin"), device.plugins.keys)

        // A new Device built from the same id reads the stored pairing, as it would after a
        // restart.
        val restored = Device(app, "laptop_1")
        assertTrue(restored.isPaired)
        assertEquals(DeviceType.LAPTOP, restored.deviceType)
        assertEquals(SslHelper.certificate, SslHelper.getDeviceCertificate(app, "laptop_1"))

        // The peer unpairs: nothing is left stored.
        link.receive(pair(false))
        // All three must be false: the live device, the stored certificate and a freshly loaded
        // Device.
        assertFalse(device.isPaired || SslHelper.isCertificateStored(app, "laptop_1") || Device(app, "laptop_1").isPaired)
    }

    @Test
    fun rejectedPairingStoresNothing() {
        val info = FakeLink.info("phone_2").copy(certificate = SslHelper.certificate)
        val link = FakeLink.connect(info, paired = false)
        val device = app.getDevice("phone_2")!!
        link.receive(pair(true))
        device.rejectPairing()
        // The default is true, so a missing field fails the check.
        assertFalse(link.next { it.type == NetworkPacket.PACKET_TYPE_PAIR }.getBoolean("pair", true))
        assertEquals(Device.PairState.NotPaired, device.pairState)
        assertFalse(SslHelper.isCertificateStored(app, "phone_2"))
        // A rejected device loads no plugins.
        assertTrue(device.plugins.isEmpty())
    }

    @Test
    fun ownRequestTimesOutWithoutAnswer() {
        FakeLink.connect(FakeLink.info("tv_3", DeviceType.TV), paired = false)
        val device = app.getDevice("tv_3")!!
        device.requestPairing()
        assertEquals(Device.PairState.Requested, device.pairState)
        // Moves the main looper 31 seconds ahead. The assertion below requires the request to have
        // expired by then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals(Device.PairState.NotPaired, device.pairState)
    }

    @Test
    fun packetsReachPluginsOnlyWhenPaired() {
        val np = NetworkPacket(RemoteDisplayPlugin.PACKET_TYPE_REMOTEDISPLAY).apply { set("pointerInjection", true) }
        FakeLink.connect(FakeLink.info("stranger"), paired = false).receive(np)
        // hostPointerInjection records, by device id, what the plugin received. Null means the
        // packet never reached it.
        assertNull(RemoteDisplayPlugin.hostPointerInjection["stranger"])
        FakeLink.connect(FakeLink.info("friend")).receive(np)
        assertEquals(true, RemoteDisplayPlugin.hostPointerInjection["friend"])
    }

    @Test
    fun lostLinkDropsUnpairedDeviceButKeepsPairedOneOffline() {
        val stranger = FakeLink.connect(FakeLink.info("stranger_4"), paired = false)
        val friend = FakeLink.connect(FakeLink.info("friend_5"))
        // Both links drop. Only the paired device should stay known.
        stranger.disconnect()
        friend.disconnect()
        assertNull(app.getDevice("stranger_4"))
        val device = app.getDevice("friend_5")!!
        // The paired device is kept, but it is unreachable and has no loaded plugins.
        assertTrue(device.isPaired && !device.isReachable && device.plugins.isEmpty())
    }

    @Test
    fun ownIdentityKeepsItsId() {
        val id = DeviceHelper.getDeviceId(app)
        // A second call returns the same id instead of making a new one.
        assertEquals(id, DeviceHelper.getDeviceId(app))
        val identity = DeviceInfo.fromIdentityPacket(DeviceInfo.getOwn(app).toIdentityPacket())
        assertEquals(id, identity.id)
        // The app's id must appear in its certificate's subject name.
        assertTrue(SslHelper.certificate.subjectX500Principal.name.contains(id))
    }
}
