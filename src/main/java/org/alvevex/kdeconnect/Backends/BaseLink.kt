package org.alvevex.kdeconnect.Backends

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.NetworkPacket

/**
 * One connection to a peer, made by a [BaseLinkProvider]. Received packets go to the receivers (the Device).
 */
abstract class BaseLink protected constructor(protected val context: Context, val linkProvider: BaseLinkProvider) {

    fun interface PacketReceiver {
        fun onPacketReceived(np: NetworkPacket)
    }

    private val receivers = CopyOnWriteArrayList<PacketReceiver>()

    val deviceId: String get() = getDeviceInfo().id

    fun addPacketReceiver(pr: PacketReceiver) { receivers.addIfAbsent(pr) }
    fun removePacketReceiver(pr: PacketReceiver) { receivers.remove(pr) }

    protected fun packetReceived(np: NetworkPacket) {
        receivers.forEach { it.onPacketReceived(np) }
    }

    abstract fun getName(): String

    abstract fun getDeviceInfo(): DeviceInfo

    /** Blocks until sent; reports to [callback] and returns whether the packet went out. */
    abstract fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean

    abstract fun disconnect()
}
