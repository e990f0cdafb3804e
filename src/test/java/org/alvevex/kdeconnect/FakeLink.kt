package org.alvevex.kdeconnect

import android.content.Context
import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.BaseLinkProvider

/** A link for tests: records what the app sends and hands in what the peer "sends". */
class FakeLink(context: Context, private val info: DeviceInfo, private val linkName: String = "LanLink") :
    BaseLink(context, FakeLinkProvider) {
    val sent = CopyOnWriteArrayList<NetworkPacket>()

    override fun getName() = linkName
    override fun getDeviceInfo() = info
    override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
        sent.add(np)
        callback.onSuccess()
        return true
    }
    override fun disconnect() = FakeLinkProvider.lose(this)

    fun receive(np: NetworkPacket) = packetReceived(np)

    /** Waits for the app to send a packet of [type] (sending runs on a pool thread). */
    fun awaitSent(type: String, timeoutMs: Long = 5000): NetworkPacket {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            sent.lastOrNull { it.type == type }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("No $type sent; sent: ${sent.map { it.type }}")
    }

    companion object {
        fun info(id: String = "peer_id", type: DeviceType = DeviceType.DESKTOP) =
            DeviceInfo(id, "Peer $id", type, DeviceInfo.PROTOCOL_VERSION, emptySet(), emptySet())

        /** Links a peer to the app the way a provider does; with [paired] the peer's pair request is accepted. */
        fun connect(info: DeviceInfo = info(), paired: Boolean = true, linkName: String = "LanLink"): FakeLink {
            val link = FakeLink(KdeConnect.getInstance(), info, linkName)
            FakeLinkProvider.connect(link)
            if (paired) {
                link.receive(NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", true) })
                KdeConnect.getInstance().getDevice(info.id)!!.acceptPairing()
            }
            return link
        }
    }
}

object FakeLinkProvider : BaseLinkProvider() {
    private var receiver: ConnectionReceiver? = null

    /** Reports [link] to the current app (statics outlive each test's app). */
    fun connect(link: BaseLink) {
        receiver?.let { removeConnectionReceiver(it) }
        receiver = KdeConnect.getInstance().connectionReceiver.also { addConnectionReceiver(it) }
        onConnectionReceived(link)
    }
    fun lose(link: BaseLink) = onConnectionLost(link)
    override fun onStart() {}
    override fun onStop() {}
    override fun onNetworkChange(network: Network) {}
    override fun getName() = "FakeLinkProvider"
    override fun getPriority() = 0
}
