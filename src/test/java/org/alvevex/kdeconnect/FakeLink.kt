package org.alvevex.kdeconnect

import android.content.Context
import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.BaseLinkProvider

/** A link for tests: records what the app sends and hands in what the peer "sends". */
class FakeLink(context: Context, private val info: DeviceInfo, private val linkName: String = "LanLink") :
    BaseLink(context, FakeLinkProvider) {
    private val sent = CopyOnWriteArrayList<NetworkPacket>()

    val device: Device get() = KdeConnect.getInstance().getDevice(info.id)!!

    override fun getName() = linkName
    override fun getDeviceInfo() = info
    override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
        sent.add(np)
        callback.onSuccess()
        return true
    }
    override fun disconnect() = FakeLinkProvider.lose(this)

    fun receive(np: NetworkPacket) = packetReceived(np)

    /** Takes the first sent packet that [match]es, waiting up to 5 s (sending runs on a pool thread). */
    fun next(match: (NetworkPacket) -> Boolean): NetworkPacket {
        repeat(100) {
            sent.firstOrNull(match)?.let { sent.remove(it); return it }
            Thread.sleep(50)
        }
        throw AssertionError("No matching packet sent; sent: ${sent.map { it.type }}")
    }

    companion object {
        fun info(id: String = "peer", type: DeviceType = DeviceType.DESKTOP, name: String = "Peer") =
            DeviceInfo(id, name, type, DeviceInfo.PROTOCOL_VERSION, emptySet(), emptySet())

        /** Links a peer to the app the way a provider does; with [paired] the peer's pair request is accepted. */
        fun connect(info: DeviceInfo = info(), paired: Boolean = true, linkName: String = "LanLink"): FakeLink {
            val link = FakeLink(KdeConnect.getInstance(), info, linkName)
            FakeLinkProvider.connect(link)
            if (paired) {
                link.receive(NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", true) })
                link.device.acceptPairing()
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
