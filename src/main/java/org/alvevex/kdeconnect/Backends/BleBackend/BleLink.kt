/*
 * Wraps a Bluetooth Low Energy connection to one peer as a KDE Connect link. Incoming text arrives
 * through onMessage, is parsed into a NetworkPacket and handed to packetReceived. Outgoing packets
 * are serialized to UTF-8 JSON and written through the injected BleTransport. Packets that carry a
 * payload are refused, and disconnect hands this link back to the provider.
 */
package org.alvevex.kdeconnect.Backends.BleBackend

import android.content.Context
import android.util.Log

import java.io.IOException

import org.json.JSONException
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.NetworkPacket

class BleLink(
    context: Context,
    private val provider: BleLinkProvider,
    private val info: DeviceInfo,
    val address: String,
    private val transport: BleTransport
) : BaseLink(context, provider) {

    /**
     * Keeps the actual GATT write outside the link, so the link deals only in bytes; sendPacket
     * reports a false return to its caller as an IOException.
     */
    fun interface BleTransport {
        /**
         * Writes raw bytes to the peer.
         *
         * Returning `false` indicates the write failed.
         */
        @Throws(InterruptedException::class)
        fun write(bytes: ByteArray): Boolean
    }

    companion object {
        private const val TAG = "BleLink"
    }

    override fun getName(): String = "BleLink"

    override fun getDeviceInfo(): DeviceInfo = info

    override fun disconnect() {
        provider.disconnectedLink(this)
    }

    fun onMessage(message: String) {
        // Malformed JSON is logged and dropped, so a bad message never reaches packetReceived and
        // the link stays usable.
        val np = try {
            NetworkPacket.unserialize(message)
        } catch (e: JSONException) {
            Log.e(TAG, "Unable to parse message from $address", e)
            return
        }

        packetReceived(np)
    }

    override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
        // Only the JSON header goes over BLE; a packet with a payload fails at once, before any
        // bytes are written.
        if (np.hasPayload()) {
            // Payloads are not supported over BLE.
            Log.w(TAG, "Refusing to send a payload over BLE to $address")
            callback.onFailure(UnsupportedOperationException("Payloads are not sent over BLE"))
            return false
        }

        // Any exception, including an InterruptedException from write, is passed to onFailure and
        // turned into a false return instead of propagating.
        return try {
            val json = np.serialize().toByteArray(Charsets.UTF_8)
            val ok = transport.write(json)
            if (ok) {
                callback.onSuccess()
                true
            } else {
                callback.onFailure(IOException("BLE write failed"))
                false
            }
        } catch (e: Exception) {
            callback.onFailure(e)
            false
        }
    }
}
