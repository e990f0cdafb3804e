package org.alvevex.kdeconnect.Plugins

import android.content.Context
import android.net.Network
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.DeviceType
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.NetworkPacket

/** A LAN-named link to a paired peer: records what the app sends; [receive] hands packets in. */
class FakeLink(context: Context, private val info: DeviceInfo) : BaseLink(context, Provider) {
    private val sent = LinkedBlockingQueue<NetworkPacket>()

    override fun getName() = "LanLink"
    override fun getDeviceInfo() = info
    override fun disconnect() {}
    override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
        sent.add(np)
        callback.onSuccess()
        return true
    }

    fun receive(np: NetworkPacket) = packetReceived(np)

    /** The next sent packet that [match]es, waiting up to 5 s for each. */
    fun next(match: (NetworkPacket) -> Boolean): NetworkPacket {
        while (true) {
            val np = sent.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no matching packet sent")
            if (match(np)) return np
        }
    }

    private object Provider : BaseLinkProvider() {
        override fun onStart() {}
        override fun onStop() {}
        override fun onNetworkChange(network: Network) {}
        override fun getName() = "Test"
        override fun getPriority() = 0
    }

    companion object {
        /** A paired desktop "Peer" reachable through a new FakeLink, known to the app. */
        fun paired(context: Context): Pair<Device, FakeLink> {
            val info = DeviceInfo("peer", "Peer", DeviceType.DESKTOP, 8, emptySet(), emptySet())
            Device.trustedDevices(context).edit().putBoolean(info.id, true).commit()
            val device = Device(context, info)
            val link = FakeLink(context, info)
            device.addLink(link)
            KdeConnect.getInstance().devices[info.id] = device
            return device to link
        }
    }
}
