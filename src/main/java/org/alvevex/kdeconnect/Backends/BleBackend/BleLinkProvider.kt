/*
 * Keeps one Connection per peer and role in a concurrent map. Scan results add client connections
 * and the GATT server's connect callback adds server ones; entries are removed only in drop, which
 * also reports the link lost. As client, the steps are connect, MTU request, service discovery and
 * then a descriptor write that subscribes to TX; the identity goes out once that write succeeds.
 * As server, the identity goes out when the peer writes the enable value to our CCC descriptor.
 * Incoming bytes collect into lines: the first builds a BleLink for the receivers, and later lines
 * go to that link.
 */
package org.alvevex.kdeconnect.Backends.BleBackend

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.Network
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.Helpers.ThreadHelper
import org.alvevex.kdeconnect.NetworkPacket

/**
 * Links to nearby peers over Bluetooth LE. Each side runs a GATT server with the [BleConstants]
 * service (the peer writes to RX, we notify on TX) and scans for that service to connect as a
 * client. Packets travel as JSON lines split to fit the MTU; the first line each way is the
 * identity packet.
 */
@SuppressLint("MissingPermission")
class BleLinkProvider(private val context: Context) : BaseLinkProvider() {

    companion object {
        /**
         * Seconds that write waits for one chunk's completion callback before it gives up on the
         * whole message.
         */
        private const val WRITE_TIMEOUT_S = 5L
        /**
         * Largest payload per GATT operation; the client asks for an MTU of this plus the 3-byte
         * ATT header.
         */
        private const val MAX_CHUNK = 512
    }

    /** One GATT connection, as server ([gatt] null) or as client. */
    private inner class Connection(val device: BluetoothDevice, val gatt: BluetoothGatt?) {
        val address: String = device.address
        /** Key in [connections]: a peer may be linked both ways, once per role. */
        val key = (if (gatt == null) "server " else "client ") + address
        /**
         * Starts at 23, the BLE default ATT MTU, until an MTU exchange reports another value; it
         * is read by write on another thread.
         */
        @Volatile var mtu = 23
        /**
         * Null until a valid identity line arrives; from then on every received line goes to this
         * link.
         */
        @Volatile var link: BleLink? = null
        /**
         * Holds the bytes of a line not yet ended by '\n'; access is guarded by synchronizing on
         * the buffer itself.
         */
        private val buffer = ByteArrayOutputStream()
        /**
         * Starts with no permits; each completion callback releases one, and the writing thread
         * waits for it.
         */
        private val written = Semaphore(0)
        /**
         * Set before the release, so the thread woken by tryAcquire reads this chunk's status.
         */
        @Volatile private var writeOk = false

        fun onWritten(ok: Boolean) {
            writeOk = ok
            written.release()
        }

        /** Sends [bytes] in MTU-sized chunks, one GATT operation at a time. */
        @Synchronized
        fun write(bytes: ByteArray): Boolean {
            // The payload is the MTU minus the 3-byte ATT header, kept within 20..512: MTU 23
            // gives 20, and MTU 517 gives 514, which is cut to 512.
            val chunk = (mtu - 3).coerceIn(20, MAX_CHUNK)
            // The method is synchronized, so the identity thread and the link never interleave
            // chunks or take each other's permits.
            var offset = 0
            // Example: 1100 bytes at a chunk size of 512 go out as 512, 512 and 76; an empty array
            // sends nothing and returns true.
            while (offset < bytes.size) {
                val part = bytes.copyOfRange(offset, minOf(offset + chunk, bytes.size))
                // Clears any permit left over from an earlier chunk, so the wait below matches
                // only this chunk's callback.
                written.drainPermits()
                if (!writeChunk(part)) return false
                // A callback that does not come within the timeout, or one with a failed status,
                // aborts the rest; chunks already sent are not taken back.
                if (!written.tryAcquire(WRITE_TIMEOUT_S, TimeUnit.SECONDS) || !writeOk) return false
                offset += part.size
            }
            return true
        }

        @Suppress("DEPRECATION")
        private fun writeChunk(part: ByteArray): Boolean {
            // As server, the chunk goes to this device as a TX notification; as client, it is
            // written to the peer's RX.
            if (gatt == null) {
                // Fails while the server is closed, for example after onStop.
                val server = gattServer ?: return false
                val tx = server.getService(BleConstants.SERVICE_UUID)
                    ?.getCharacteristic(BleConstants.TX_CHARACTERISTIC_UUID) ?: return false
                // From API 33 the bytes are passed in and success is a status code; before that
                // the value is set on the characteristic and the call returns a boolean.
                return if (Build.VERSION.SDK_INT >= 33) {
                    // False asks for a notification rather than an indication; completion still
                    // arrives through onNotificationSent.
                    server.notifyCharacteristicChanged(device, tx, false, part) == BluetoothStatusCodes.SUCCESS
                } else {
                    tx.value = part
                    server.notifyCharacteristicChanged(device, tx, false)
                }
            }
            val rx = gatt.getService(BleConstants.SERVICE_UUID)
                ?.getCharacteristic(BleConstants.RX_CHARACTERISTIC_UUID) ?: return false
            // Write with response, so onCharacteristicWrite fires for each chunk and releases the
            // semaphore.
            val type = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            return if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(rx, part, type) == BluetoothStatusCodes.SUCCESS
            } else {
                rx.value = part
                rx.writeType = type
                gatt.writeCharacteristic(rx)
            }
        }

        /** Sends our identity off the GATT callback thread (writes wait for their callbacks). */
        fun sendIdentity() = ThreadHelper.execute {
            // Any exception counts as not sent; the outcome only reaches the log.
            val ok = runCatching {
                write(DeviceInfo.getOwn(context).toIdentityPacket().serialize().toByteArray(Charsets.UTF_8))
            }.getOrDefault(false)
            BleLog.add(if (ok) "Identity sent to $address" else "Could not send identity to $address")
        }

        /** Adds received bytes; every complete line is the identity (first) or a packet. */
        fun receive(bytes: ByteArray) {
            // Lines are collected under the lock but handled after it is released, so onLine never
            // runs while holding the buffer.
            val lines = mutableListOf<String>()
            synchronized(buffer) {
                for (b in bytes) {
                    // Example: a chunk "ab\ncd" yields the line "ab" and leaves "cd" buffered. A
                    // chunk boundary may fall inside a UTF-8 character, because decoding waits for
                    // the whole line.
                    if (b == '\n'.code.toByte()) {
                        lines.add(buffer.toString(Charsets.UTF_8.name()))
                        buffer.reset()
                    } else {
                        buffer.write(b.toInt())
                    }
                }
            }
            lines.forEach { onLine(it) }
        }

        private fun onLine(line: String) {
            // Once a link exists, parsing and handling of each line are left to BleLink.
            link?.let { it.onMessage(line); return }
            // The first line must be an identity packet; anything else is logged and dropped, and
            // the next line gets the same check.
            val info = runCatching {
                val np = NetworkPacket.unserialize(line)
                require(np.type == NetworkPacket.PACKET_TYPE_IDENTITY) { "expected identity, got ${np.type}" }
                DeviceInfo.fromIdentityPacket(np)
            }.getOrElse {
                BleLog.add("Bad identity from $address: ${it.message}")
                return
            }
            // The link sends through this connection's write, so its packets get the same chunking
            // and serialization.
            val newLink = BleLink(context, this@BleLinkProvider, info, address) { write(it) }
            link = newLink
            BleLog.add("Link up with ${info.name} ($address)")
            // Reported only after link is set, so lines that arrive after this point reach the
            // link.
            onConnectionReceived(newLink)
        }
    }

    /**
     * Keyed by Connection.key; every GATT callback finds its connection here by role and address.
     */
    private val connections = ConcurrentHashMap<String, Connection>()
    private fun client(gatt: BluetoothGatt) = connections["client ${gatt.device.address}"]
    private fun server(device: BluetoothDevice) = connections["server ${device.address}"]
    /**
     * Opened in onStart and closed in onStop; server-side writes fail while it is null.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Stays false when onStart returns early, so refresh tries the full start again.
     */
    private var started = false

    /**
     * Looked up on each use; it is null where the system offers no Bluetooth service.
     */
    private val manager: BluetoothManager?
        get() = context.getSystemService(BluetoothManager::class.java)

    override fun getName(): String = "BleLinkProvider"

    override fun getPriority(): Int = 5

    /**
     * BLE does not run over the IP network, so network changes need no action here.
     */
    override fun onNetworkChange(network: Network) {}

    @Synchronized
    override fun onStart() {
        BleLog.add("Starting")
        val adapter = manager?.adapter
        if (adapter == null) {
            BleLog.add("No Bluetooth on this device")
            return
        }
        if (!adapter.isEnabled) {
            BleLog.add("Bluetooth is off")
            return
        }
        // The runtime Bluetooth permissions exist only from API 31; older versions have none to
        // check here.
        val missing = if (Build.VERSION.SDK_INT >= 31) {
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
                .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        } else {
            emptyList()
        }
        if (missing.isNotEmpty()) {
            BleLog.add("Missing permission: ${missing.joinToString()}")
            return
        }
        try {
            // The service is added right after opening so peers can find RX and TX. A null server
            // is only logged, and start goes on to advertise and scan.
            gattServer = manager!!.openGattServer(context, serverCallback)?.also { it.addService(service()) }
            if (gattServer == null) BleLog.add("Could not open the GATT server")
            val advertiser = adapter.bluetoothLeAdvertiser
            if (advertiser == null) {
                BleLog.add("Advertising not supported")
            } else {
                // Advertises the service UUID so that the peers' scan filter matches this device.
                advertiser.startAdvertising(
                    AdvertiseSettings.Builder().setConnectable(true).build(),
                    AdvertiseData.Builder().addServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID)).build(),
                    advertiseCallback,
                )
            }
            // Set before scanning, so onStop can still clean up if startScan throws.
            started = true
            startScan()
        } catch (e: Exception) {
            BleLog.add("Start failed: ${e.message}")
        }
    }

    @Synchronized
    override fun onStop() {
        // A second stop, or a stop after a failed start, does nothing.
        if (!started) return
        started = false
        BleLog.add("Stopping")
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        runCatching { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        // A copy is taken first, because drop removes each entry from the map.
        connections.values.toList().forEach { drop(it) }
        runCatching { gattServer?.close() }
        gattServer = null
    }

    /** Restarts the scan (or the whole provider, if Bluetooth was off or not permitted at start). */
    @Synchronized
    override fun refresh() {
        if (!started) return onStart()
        // Stopped first so that the same callback is not registered twice.
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        startScan()
    }

    private fun startScan() {
        val scanner = manager?.adapter?.bluetoothLeScanner
        if (scanner == null) {
            BleLog.add("Scanning not available")
            return
        }
        scanner.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(BleConstants.SERVICE_UUID)).build()),
            ScanSettings.Builder().build(),
            scanCallback,
        )
        BleLog.add("Scanning")
    }

    /** Called by [BleLink.disconnect]: closes its GATT connection and reports the link lost. */
    fun disconnectedLink(link: BleLink) {
        // Compares by identity to find the one connection that owns this link.
        connections.values.firstOrNull { it.link === link }?.let { drop(it) }
    }

    /** Forgets [conn] once, closes its GATT connection and reports its link lost. */
    private fun drop(conn: Connection) {
        // The two-argument remove succeeds only for this exact entry, so concurrent drops from a
        // callback and from onStop report the loss only once.
        if (!connections.remove(conn.key, conn)) return
        BleLog.add("Disconnected from ${conn.address}")
        runCatching {
            // A client GATT is ours to close; a server-side peer is ended by cancelling its
            // connection on our server.
            if (conn.gatt != null) {
                conn.gatt.disconnect()
                conn.gatt.close()
            } else {
                gattServer?.cancelConnection(conn.device)
            }
        }
        // Only a connection whose identity arrived has a link, so only that link is reported lost.
        conn.link?.let { onConnectionLost(it) }
    }

    /**
     * TX is notify-only, with the CCC descriptor the peer writes to subscribe; RX takes writes
     * with response.
     */
    private fun service() = BluetoothGattService(BleConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(
            BluetoothGattCharacteristic(
                BleConstants.TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ,
            ).apply {
                addDescriptor(
                    BluetoothGattDescriptor(
                        BleConstants.CCC_DESCRIPTOR_UUID,
                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    )
                )
            }
        )
        addCharacteristic(
            BluetoothGattCharacteristic(
                BleConstants.RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            )
        )
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            BleLog.add("Advertising")
        }

        override fun onStartFailure(errorCode: Int) {
            BleLog.add("Advertising failed: error $errorCode")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            BleLog.add("Scan result ${device.address}")
            // A client connection to this address already exists, so repeated scan results start
            // no second connect.
            if (connections.containsKey("client ${device.address}")) return
            val conn = Connection(device, device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE))
            // Another result may have added the key between the check and the put; the GATT of the
            // one that lost is closed.
            if (connections.putIfAbsent(conn.key, conn) != null) conn.gatt?.close()
        }

        override fun onScanFailed(errorCode: Int) {
            BleLog.add("Scan failed: error $errorCode")
        }
    }

    // ---- client side: we connected to the peer's GATT server ----

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val conn = client(gatt)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BleLog.add("Connected to ${gatt.device.address}")
                // Asks for room for a full 512-byte chunk; if the request cannot be sent,
                // discovery starts now instead of in onMtuChanged.
                if (!gatt.requestMtu(MAX_CHUNK + 3)) gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Drops only the connection that owns this GATT; any other GATT, such as one that
                // lost the put race, is simply closed.
                if (conn?.gatt === gatt) drop(conn) else gatt.close()
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // A failed exchange keeps the previous MTU, and discovery goes ahead either way.
            if (status == BluetoothGatt.GATT_SUCCESS) client(gatt)?.mtu = mtu
            gatt.discoverServices()
        }

        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val tx = gatt.getService(BleConstants.SERVICE_UUID)?.getCharacteristic(BleConstants.TX_CHARACTERISTIC_UUID)
            val ccc = tx?.getDescriptor(BleConstants.CCC_DESCRIPTOR_UUID)
            // Without the service, TX or its descriptor, the peer cannot notify us, so the
            // connection is dropped.
            if (ccc == null) {
                BleLog.add("${gatt.device.address} has no usable service")
                client(gatt)?.let { drop(it) }
                return
            }
            // Enables local delivery; the descriptor write below is what asks the peer's server to
            // start notifying.
            gatt.setCharacteristicNotification(tx, true)
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeDescriptor(ccc, value)
            } else {
                ccc.value = value
                gatt.writeDescriptor(ccc)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The identity waits for a successful subscription, so that the peer's answering
            // identity can reach us.
            if (descriptor.uuid == BleConstants.CCC_DESCRIPTOR_UUID && status == BluetoothGatt.GATT_SUCCESS) {
                client(gatt)?.sendIdentity()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Releases the write call waiting on the chunk in flight.
            client(gatt)?.onWritten(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == BleConstants.TX_CHARACTERISTIC_UUID) client(gatt)?.receive(value)
        }

        @Deprecated("Before API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older stacks deliver the value only on the characteristic; a null value is ignored.
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
        }
    }

    // ---- server side: the peer connected to our GATT server ----

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BleLog.add("Peer connected: ${device.address}")
                // putIfAbsent keeps any existing server connection for this address, along with
                // its buffer and link.
                Connection(device, null).let { connections.putIfAbsent(it.key, it) }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                server(device)?.let { drop(it) }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            // The MTU the peer negotiated sets our chunk size for notifications.
            server(device)?.mtu = mtu
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Only writes to RX carry data; other writes get a failure response when one is
            // needed, and their bytes are ignored.
            val ok = characteristic.uuid == BleConstants.RX_CHARACTERISTIC_UUID
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, if (ok) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE, offset, null)
            }
            if (ok && value != null) server(device)?.receive(value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?,
        ) {
            // Any descriptor write is answered with success so the peer's request completes.
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            // The peer subscribed to TX: we can now notify it, starting with our identity.
            if (descriptor.uuid == BleConstants.CCC_DESCRIPTOR_UUID &&
                value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            ) {
                server(device)?.sendIdentity()
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // Releases the write call waiting on the notification just sent.
            server(device)?.onWritten(status == BluetoothGatt.GATT_SUCCESS)
        }
    }
}
