/*
 * Wraps a socket whose TLS handshake is already done. A daemon thread reads newline-separated
 * packets and passes them to BaseLink's receivers, while sendPacket writes serialized packets
 * under a lock. When reading stops, by end of stream, error or disconnect, the socket is closed
 * and the provider's linkEnded removes the link and reports it lost. The provider calls
 * startReading after registering the link.
 */
package org.alvevex.kdeconnect.Backends.LanBackend

import android.content.Context
import android.util.Log
import java.io.IOException
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONException
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.NetworkPacket

/**
 * A TLS connection to one peer, made directly on the LAN or, when [relayed], through the relay.
 * Each packet is one JSON line.
 */
class LanLink(
    context: Context,
    private val provider: LanLinkProvider,
    private val socket: SSLSocket,
    private val info: DeviceInfo,
    val relayed: Boolean,
) : BaseLink(context, provider) {

    companion object {
        private const val TAG = "LanLink"
    }

    /**
     * Shared by all senders; writes lock on it so the bytes of two packets never interleave.
     */
    private val output = socket.outputStream

    override fun getName(): String = if (relayed) "RelayLink" else "LanLink"

    override fun getDeviceInfo(): DeviceInfo = info

    /** Hands each received packet to the receivers until the socket ends, then reports the link lost. */
    fun startReading() {
        thread(name = "LanLinkReader", isDaemon = true) {
            try {
                val reader = socket.inputStream.bufferedReader(Charsets.UTF_8)
                while (true) {
                    // End of stream leaves the loop normally and still runs the finally block.
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    val np = try {
                        NetworkPacket.unserialize(line)
                    } catch (e: JSONException) {
                        Log.e(TAG, "Unable to parse a packet from ${info.id}", e)
                        continue
                    }
                    packetReceived(np)
                }
            } catch (e: Exception) {
                Log.i(TAG, "Link to ${info.id} ended: ${e.message}")
            } finally {
                runCatching { socket.close() }
                provider.linkEnded(this)
            }
        }
    }

    override fun disconnect() {
        // Only closes the socket; the reader's blocked read then fails and its finally block
        // reports the link ended.
        runCatching { socket.close() }
    }

    override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
        // Only the packet line is sent; payloads have no transfer here.
        if (np.hasPayload()) {
            Log.w(TAG, "Refusing to send a payload to ${info.id}")
            callback.onFailure(UnsupportedOperationException("Payloads are not sent over ${getName()}"))
            return false
        }
        return try {
            synchronized(output) {
                // No newline is added here; the peer splits packets on line breaks, so this relies
                // on serialize ending the line, as the handshake does.
                output.write(np.serialize().toByteArray(Charsets.UTF_8))
                output.flush()
            }
            callback.onSuccess()
            true
        } catch (e: IOException) {
            callback.onFailure(e)
            false
        }
    }
}
