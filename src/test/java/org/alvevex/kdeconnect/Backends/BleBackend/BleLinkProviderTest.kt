/*
 * Drives the Bluetooth LE link provider and link under Robolectric shadows, acting out the peer's
 * GATT side by hand. The first test walks a whole session. A scan result makes the provider
 * connect, and service discovery finds the service with its TX and RX characteristics. The app
 * writes its identity, and the peer's identity and a pair request arrive as notification chunks.
 * Stopping the provider then closes GATT and forgets the unpaired device. The second test checks
 * that a packet carrying a payload is refused through the failure callback before anything is
 * written.
 */
package org.alvevex.kdeconnect.Backends.BleBackend

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.DeviceType
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.NetworkPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleLinkProviderTest {
    private val app = ApplicationProvider.getApplicationContext<KdeConnect>()

    /** Scan -> GATT client -> identities both ways -> a pair request reaches the Device; stop drops it. */
    @Test
    fun peerFoundByScanLinksAndPairRequestReachesDevice() {
        // Granted up front so the start below does not depend on the runtime permission state.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val provider = BleLinkProvider(app)
        provider.addConnectionReceiver(app.connectionReceiver)
        provider.onStart()

        val peer = adapter.getRemoteDevice("00:11:22:33:44:55")
        // onStart must have registered exactly one scan callback. Feeding it a result is what
        // opens the GATT connection fetched on the next line.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(peer, null, 0, 0))
        val gatt = shadowOf(peer).bluetoothGatts.single()
        // TX carries the peer's notifications and needs the configuration descriptor so they can
        // be switched on. RX is the characteristic the app writes to.
        val tx = BluetoothGattCharacteristic(BleConstants.TX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        tx.addDescriptor(BluetoothGattDescriptor(BleConstants.CCC_DESCRIPTOR_UUID, 0))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(BleConstants.SERVICE_UUID, 0).apply {
            addCharacteristic(tx)
            addCharacteristic(BluetoothGattCharacteristic(BleConstants.RX_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        })
        // Reporting the connection drives the provider through service discovery and notification
        // setup.
        shadowOf(gatt).notifyConnection(peer.address)
        // Our identity goes to the peer's RX characteristic once notifications are on.
        fun written() = String(shadowOf(gatt).latestWrittenBytes ?: ByteArray(0))
        // Polls for up to 5 seconds because the write does not happen during the connection call.
        // The check waits for the closing newline, so a partial write does not pass.
        val deadline = System.currentTimeMillis() + 5000
        while (!written().endsWith("\n") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(written().endsWith("\n"))

        // The peer notifies its identity and a pair request, cut into 20-byte chunks.
        val identity = DeviceInfo("blepeer", "Ble Peer", DeviceType.LAPTOP, 8, emptySet(), emptySet()).toIdentityPacket()
        val pair = NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", true) }
        (identity.serialize() + pair.serialize()).toByteArray().toList().chunked(20).forEach {
            // Each 20-byte piece arrives as its own notification, so the link must join pieces
            // back into whole packets.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx, it.toByteArray())
        }
        // The pair request can only reach the Device if the peer's identity was taken first.
        assertEquals(Device.PairState.RequestedByPeer, app.getDevice("blepeer")!!.pairState)

        provider.onStop()
        assertTrue(shadowOf(gatt).isClosed)
        // The peer was never paired, so stopping removes its device instead of keeping it offline.
        assertNull(app.getDevice("blepeer"))
    }

    @Test
    fun payloadIsRefusedWithoutWriting() {
        var written = false
        val info = DeviceInfo("blepeer", "Ble Peer", DeviceType.PHONE, 8, emptySet(), emptySet())
        // The last argument is the write function. It records any call and reports success, so an
        // attempted write would show up.
        val link = BleLink(app, BleLinkProvider(app), info, "00:11:22:33:44:55") { written = true; true }
        var failure: Throwable? = null
        val sent = link.sendPacket(NetworkPacket("kdeconnect.share.request").apply { payload = ByteArray(3) },
            object : Device.SendPacketStatusCallback() {
                override fun onSuccess() {}
                override fun onFailure(e: Throwable) { failure = e }
            }, true)
        // Both the return value and the flag must show that nothing was sent.
        assertFalse(sent || written)
        assertTrue(failure is UnsupportedOperationException)
    }
}
