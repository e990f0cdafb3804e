package org.alvevex.kdeconnect.Backends.LanBackend

import android.content.Context
import android.net.Network
import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.Helpers.ThreadHelper
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.UserInterface.CustomDevicesActivity
import org.alvevex.kdeconnect.UserInterface.TrustedNetworksActivity

/**
 * Links to peers on the local network, and over relay sockets handed in by the relay provider.
 *
 * Peers announce their identity (with their TCP port) by UDP on port 1716. On an announcement we
 * connect to that port; a peer that got our announcement connects to our TCP server instead. The
 * end that opened the connection (the initiator) sends its identity line first, the other answers
 * with its own, then the socket turns into TLS with the initiator as TLS client. A paired peer
 * must present the certificate stored at pairing.
 */
class LanLinkProvider(private val context: Context) : BaseLinkProvider() {

    companion object {
        private const val TAG = "LanLinkProvider"
        const val UDP_PORT = 1716
        private const val MIN_TCP_PORT = 1716
        private const val MAX_TCP_PORT = 1764
        private const val HANDSHAKE_TIMEOUT_MS = 10_000
        private const val MAX_IDENTITY_LENGTH = 64 * 1024

        /** The current link of each device, direct or relayed. */
        private val links = ConcurrentHashMap<String, LanLink>()

        /** True while [deviceId]'s current link runs through the relay. */
        @JvmStatic
        fun isRelayed(deviceId: String): Boolean = links[deviceId]?.relayed == true
    }

    @Volatile private var running = false
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var udpSocket: DatagramSocket? = null
    @Volatile private var tcpPort = 0

    /** Devices with a LAN connect in progress, so repeated announcements start no second one. */
    private val connecting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun getName(): String = "LanLinkProvider"

    override fun getPriority(): Int = 20

    override fun onStart() {
        if (running) return
        running = true
        thread(name = "LanTcpServer", isDaemon = true) {
            val server = (MIN_TCP_PORT..MAX_TCP_PORT).firstNotNullOfOrNull { port ->
                runCatching { ServerSocket(port) }.getOrNull()
            }
            if (server == null) {
                Log.e(TAG, "No free TCP port in $MIN_TCP_PORT..$MAX_TCP_PORT")
                return@thread
            }
            serverSocket = server
            if (!running) return@thread server.close()
            tcpPort = server.localPort
            announce()
            while (running) {
                val socket = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                ThreadHelper.execute { handshake(socket, initiator = false, relayed = false, expectedId = null) }
            }
        }
    }

    override fun onStop() {
        running = false
        runCatching { serverSocket?.close() }
        synchronized(this) {
            udpSocket?.close()
            udpSocket = null
        }
        links.values.filter { it.linkProvider === this }.forEach { it.disconnect() }
    }

    override fun onNetworkChange(network: Network) = announce()

    override fun refresh() = announce()

    /** A direct (not relayed) link to [deviceId] is up. */
    fun hasLanLink(deviceId: String): Boolean = links[deviceId]?.relayed == false

    /** This phone was dialed through the relay: answer the handshake on [socket]. Blocks. */
    fun relayAccept(socket: Socket) = handshake(socket, initiator = false, relayed = true, expectedId = null)

    /** This phone dialed [deviceId] through the relay: start the handshake on [socket]. Blocks. */
    fun relayDial(socket: Socket, deviceId: String) = handshake(socket, initiator = true, relayed = true, expectedId = deviceId)

    /** Called by a link whose socket ended. */
    internal fun linkEnded(link: LanLink) {
        links.remove(link.deviceId, link)
        onConnectionLost(link)
    }

    private fun identity(): NetworkPacket =
        DeviceInfo.getOwn(context).toIdentityPacket().apply { set("tcpPort", tcpPort) }

    // ---- discovery ----

    /** Sends our identity by broadcast (trusted networks only) and to each custom device. */
    private fun announce() {
        if (!running) return
        ThreadHelper.execute {
            val trusted = TrustedNetworksActivity.isTrustedNetwork(context)
            updateListener(trusted)
            if (tcpPort == 0) return@execute // the server announces once it is bound
            val targets = mutableListOf<InetAddress>()
            if (trusted) targets += broadcastAddresses()
            for (host in CustomDevicesActivity.getCustomDeviceList(context)) {
                runCatching { targets += InetAddress.getByName(host) }
                    .onFailure { Log.w(TAG, "Cannot resolve custom device $host") }
            }
            val bytes = identity().serialize().toByteArray(Charsets.UTF_8)
            try {
                DatagramSocket().use { socket ->
                    socket.broadcast = true
                    for (target in targets) {
                        runCatching { socket.send(DatagramPacket(bytes, bytes.size, target, UDP_PORT)) }
                            .onFailure { Log.w(TAG, "Announce to $target failed: ${it.message}") }
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, "Cannot announce", e)
            }
        }
    }

    private fun broadcastAddresses(): List<InetAddress> =
        runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { it.broadcast }
        }.getOrDefault(emptyList())

    /** Listens for announcements on a trusted network only. */
    @Synchronized
    private fun updateListener(trusted: Boolean) {
        if (trusted && running && udpSocket == null) {
            try {
                // Shared port: the last app instance bound on this host (e.g. a test's) gets the datagrams.
                val socket = DatagramSocket(null).apply {
                    reuseAddress = true
                    bind(InetSocketAddress(UDP_PORT))
                }
                udpSocket = socket
                thread(name = "LanUdpListener", isDaemon = true) { listen(socket) }
            } catch (e: IOException) {
                Log.e(TAG, "Cannot listen on UDP $UDP_PORT", e)
            }
        } else if (!trusted) {
            udpSocket?.close()
            udpSocket = null
        }
    }

    private fun listen(socket: DatagramSocket) {
        val buffer = ByteArray(MAX_IDENTITY_LENGTH)
        while (running && !socket.isClosed) {
            val datagram = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(datagram)
            } catch (e: IOException) {
                break
            }
            val np = runCatching {
                NetworkPacket.unserialize(String(datagram.data, datagram.offset, datagram.length, Charsets.UTF_8))
            }.getOrNull() ?: continue
            if (np.type != NetworkPacket.PACKET_TYPE_IDENTITY) continue
            val id = np.getString("deviceId")
            val port = np.getInt("tcpPort")
            if (id.isEmpty() || id == DeviceHelper.getDeviceId(context) || port !in 1..65535) continue
            // A link already up is replaced: the peer announcing again may have lost it.
            if (!connecting.add(id)) continue
            val address = datagram.address
            ThreadHelper.execute {
                try {
                    val tcp = Socket()
                    try {
                        tcp.connect(InetSocketAddress(address, port), HANDSHAKE_TIMEOUT_MS)
                    } catch (e: IOException) {
                        tcp.close()
                        throw e
                    }
                    handshake(tcp, initiator = true, relayed = false, expectedId = null)
                } catch (e: IOException) {
                    Log.w(TAG, "Cannot connect to $id at $address:$port: ${e.message}")
                } finally {
                    connecting.remove(id)
                }
            }
        }
    }

    // ---- handshake ----

    /**
     * Identity exchange (initiator first), TLS (initiator is the client), certificate check,
     * then the link. Any failure closes [socket].
     */
    private fun handshake(socket: Socket, initiator: Boolean, relayed: Boolean, expectedId: String?) {
        try {
            socket.soTimeout = HANDSHAKE_TIMEOUT_MS
            val own = identity().serialize().toByteArray(Charsets.UTF_8)
            if (initiator) socket.getOutputStream().apply { write(own); flush() }
            val np = NetworkPacket.unserialize(readLine(socket))
            if (!initiator) socket.getOutputStream().apply { write(own); flush() }
            require(np.type == NetworkPacket.PACKET_TYPE_IDENTITY) { "Expected an identity, got ${np.type}" }
            val info = DeviceInfo.fromIdentityPacket(np)
            require(info.id != DeviceHelper.getDeviceId(context)) { "Connected to ourselves" }
            require(expectedId == null || info.id == expectedId) { "Dialed $expectedId but reached ${info.id}" }

            val ssl = SslHelper.getSslSocket(socket, isClient = initiator)
            ssl.startHandshake()
            val certificate = ssl.session.peerCertificates[0] as X509Certificate
            val paired = SslHelper.isCertificateStored(context, info.id)
            require(paired || !relayed) { "${info.id} is not paired, refused over the relay" }
            require(!paired || SslHelper.getDeviceCertificate(context, info.id).encoded.contentEquals(certificate.encoded)) {
                "${info.id} presented a certificate other than the stored one"
            }
            ssl.soTimeout = 0
            addLink(LanLink(context, this, ssl, info.copy(certificate = certificate), relayed))
        } catch (e: Exception) {
            Log.w(TAG, "Handshake failed: ${e.message}")
            runCatching { socket.close() }
        }
    }

    /** Reads one line byte by byte, so nothing after it (the TLS handshake) is taken off the stream. */
    private fun readLine(socket: Socket): String {
        val input = socket.getInputStream()
        val bytes = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) throw IOException("Connection closed during the identity exchange")
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8.name())
            bytes.write(b)
            if (bytes.size() > MAX_IDENTITY_LENGTH) throw IOException("Oversized identity")
        }
    }

    /** Keeps one link per device; a relayed link never replaces a direct one. */
    private fun addLink(link: LanLink) {
        val old = synchronized(links) {
            val old = links[link.deviceId]
            if (!running || (link.relayed && old != null && !old.relayed)) {
                link.disconnect()
                return
            }
            links[link.deviceId] = link
            old
        }
        Log.i(TAG, "${link.getName()} to ${link.deviceId} up")
        onConnectionReceived(link)
        link.startReading()
        old?.disconnect()
    }
}
