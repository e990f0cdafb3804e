package org.alvevex.kdeconnect.Backends.RelayBackend

import android.content.Context
import android.net.Network
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONObject
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.Backends.LanBackend.LanLinkProvider
import org.alvevex.kdeconnect.Helpers.DeviceHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.KdeConnect

/**
 * Keeps this phone reachable for other devices through a relay, and
 * dials paired peers that have no LAN or relay link.
 *
 * Outbound-only: the phone holds a long-lived control connection to
 * the relay. When some peer dials, the relay pushes an "incoming"
 * event with a token; the phone opens a second connection (data),
 * presents the token, and that socket is handed to
 * [LanLinkProvider.relayAccept].
 */
class RelayLinkProvider(
    private val context: Context,
    private val lanProvider: LanLinkProvider,
) : BaseLinkProvider() {

    companion object {
        private const val TAG = "RelayLinkProvider"
        private const val PING_INTERVAL_MS = 30_000L
        private const val DIAL_INTERVAL_MS = 20_000L

        /** host:port of the default relay. */
        const val DEFAULT_HOST = "relay.example:1790"
        const val PREF_HOST = "relay_host"
        const val PREF_ENABLED = "relay_enabled"

        fun host(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_HOST, DEFAULT_HOST)?.trim()
                ?.ifEmpty { null } ?: DEFAULT_HOST

        fun enabled(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_ENABLED, false)

        /**
         * Pairing proof for relay authorization: hex(SHA-256 over
         * both devices' certificates DER, ordered by deviceId so both
         * sides derive the same value). Null when there is no stored
         * certificate for the peer or the proof cannot be computed.
         */
        fun pairAuth(context: Context, peerDeviceId: String): String? {
            if (!SslHelper.isCertificateStored(context, peerDeviceId)) return null
            // Any failure loading or encoding a certificate yields null instead of throwing.
            return runCatching {
                val mine = SslHelper.certificate.encoded
                val theirs = SslHelper.getDeviceCertificate(context, peerDeviceId).encoded
                // The 32-byte digest becomes 64 lowercase hex characters, two per byte.
                MessageDigest.getInstance("SHA-256").apply {
                    // Both sides order the two certificates by comparing deviceIds, so peers "a"
                    // and "b" each hash a's certificate first and get the same digest.
                    if (DeviceHelper.getDeviceId(context) < peerDeviceId) {
                        update(mine); update(theirs)
                    } else {
                        update(theirs); update(mine)
                    }
                }.digest().joinToString("") { "%02x".format(it) }
            }.getOrNull()
        }

        /**
         * Open a relay DATA connection for an accepted token. The
         * caller owns and closes the returned socket.
         */
        fun openChannel(context: Context, token: String): Socket {
            val socket = connectTo(host(context))
            try {
                val out = socket.getOutputStream()
                out.write((JSONObject().put("cmd", "channel").put("token", token)
                    .toString() + "\n").toByteArray())
                out.flush()
                awaitOk(socket, timeoutMillis = 45_000)
            } catch (e: Exception) {
                // A refused or timed-out channel never reaches the caller, so it is closed here.
                runCatching { socket.close() }
                throw e
            }
            return socket
        }

        /** host:port -> connected socket. Blocks, so keep it off the main thread. */
        private fun connectTo(host: String): Socket {
            // Splits at the last colon, so "relay.example:1790" gives host "relay.example" and
            // port 1790. With no colon or a non-numeric port, toIntOrNull fails and an IOException
            // is thrown.
            val hostname = host.substringBeforeLast(':')
            val port = host.substringAfterLast(':').toIntOrNull()
                ?: throw java.io.IOException("Bad relay host: $host")
            return Socket().apply {
                // The connect attempt gives up after 15 seconds.
                connect(InetSocketAddress(hostname, port), 15_000)
                // If an option cannot be set, the failure is ignored and the connection is still
                // used.
                runCatching { keepAlive = true }
                runCatching { tcpNoDelay = true }
            }
        }

        /**
         * Reads one byte at a time with no buffer, so no bytes after the "ok" line are taken off
         * the stream before the caller uses the socket.
         */
        private fun awaitOk(socket: Socket, timeoutMillis: Int) {
            // The timeout limits each read, not the whole wait, so every skipped reply restarts
            // it.
            socket.soTimeout = timeoutMillis
            val input = socket.getInputStream()
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b == -1) throw java.io.IOException("Relay closed the connection")
                if (b != '\n'.code) {
                    // Each byte becomes one char, so the reply is read as single-byte characters.
                    line.append(b.toChar())
                    // Caps a line at 4096 characters, so a reply that never sends a newline cannot
                    // grow without bound.
                    if (line.length > 4096) throw java.io.IOException("Oversized relay reply")
                    continue
                }
                val reply = runCatching { JSONObject(line.toString()) }.getOrNull()
                    ?: throw java.io.IOException("Bad relay reply")
                line.setLength(0)
                // Replies other than "ok" or "error" are skipped.
                when (reply.optString("cmd")) {
                    "ok" -> {
                        // Clears the read timeout so whoever reads the socket next does not
                        // inherit it.
                        socket.soTimeout = 0
                        return
                    }
                    "error" -> throw java.io.IOException(reply.optString("reason", "relay error"))
                }
            }
        }
    }

    /**
     * The control thread writes this, and onStop and onNetworkChange close it. The ping thread
     * compares against it to learn that its session is over.
     */
    @Volatile private var controlSocket: Socket? = null

    @Volatile
    private var running = false

    /** Counts starts, so the loops of an earlier start end even once running is true again. */
    @Volatile
    private var session = 0

    @Volatile
    private var registered = false
    /**
     * Holds the deviceIds with a dial in progress. When add() returns false, a second dial to the
     * same peer is not started.
     */
    private val dialing: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    override fun getName(): String = TAG

    override fun getPriority(): Int = 10

    override fun onStart() {
        // A second start while running spawns no extra threads.
        if (running) return
        running = true
        val current = ++session
        thread(name = "RelayControl", isDaemon = true) { controlLoop(current) }
        thread(name = "RelayDialer", isDaemon = true) { dialLoop(current) }
    }

    override fun onStop() {
        running = false
        // Closing unblocks the control thread's readLine, so the loop then sees that running is
        // false.
        runCatching { controlSocket?.close() }
    }

    override fun onNetworkChange(network: Network) {
        // The control connection may be half-open after a network
        // change. Drop it and let controlLoop re-register.
        runCatching { controlSocket?.close() }
    }

    private fun send(out: java.io.OutputStream, json: JSONObject) {
        // The ping thread and the control thread share this stream, and the lock keeps their lines
        // from interleaving.
        synchronized(out) {
            out.write((json.toString() + "\n").toByteArray())
            out.flush()
        }
    }

    // ---- control connection: register + accept incoming dials ----

    private fun controlLoop(current: Int) {
        // The retry delay runs 3, 6, 12, 24, 48, then 60 seconds, and goes back to 3 seconds once
        // the relay confirms registration.
        var backoff = 3_000L
        while (running && session == current) {
            // While disabled, the loop rechecks every 5 seconds without connecting.
            if (!enabled(context)) {
                Thread.sleep(5_000)
                continue
            }
            try {
                val socket = connectTo(host(context))
                controlSocket = socket
                // Three missed 30-second pongs end the session with a read timeout.
                socket.soTimeout = 90_000 // pong arrives every 30s
                val out = socket.getOutputStream()
                val input = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
                send(out, cmd("cmd" to "register", "deviceId" to DeviceHelper.getDeviceId(context)))

                thread(name = "RelayPing", isDaemon = true) {
                    // A ping thread from an older session exits after its next sleep, once
                    // controlSocket points at a newer socket.
                    while (running && controlSocket === socket && !socket.isClosed) {
                        Thread.sleep(PING_INTERVAL_MS)
                        runCatching { send(out, JSONObject().put("cmd", "ping")) }
                    }
                }

                try {
                    while (running && session == current) {
                        val line = input.readLine() ?: break
                        // An unparsable line ends the session.
                        val msg = runCatching { JSONObject(line) }.getOrNull() ?: break
                        when (msg.optString("cmd")) {
                            "registered" -> {
                                registered = true
                                Log.i(TAG, "Registered with relay ${host(context)}")
                                backoff = 3_000
                            }
                            "incoming" -> {
                                val token = msg.optString("token")
                                val from = msg.optString("from")
                                // Only accept dials from a peer whose
                                // certificate we stored at pairing. A
                                // wrong or missing proof is dropped
                                // before any data socket is opened.
                                val want = pairAuth(context, from)
                                // A missing "auth" reads as "", which never equals a 64-character
                                // proof.
                                if (want == null || msg.optString("auth") != want) {
                                    Log.w(TAG, "Rejecting relay dial from $from (bad pairing proof)")
                                    continue
                                }
                                Log.i(TAG, "Incoming relay connection from $from")
                                // Each accept runs on its own thread, so the control loop keeps
                                // reading during the blocking handshake.
                                thread(isDaemon = true) { accept(token) }
                            }
                            "pong" -> {}
                            "error" -> {
                                Log.e(TAG, "Relay refused registration: ${msg.optString("reason")}")
                                break
                            }
                        }
                    }
                } finally {
                    // registered is cleared here and again in the outer finally, which also covers
                    // a failed connect.
                    registered = false
                    runCatching { socket.close() }
                }
            } catch (e: Exception) {
                // Exceptions caused by onStop or by disabling the relay are not logged.
                if (running && enabled(context)) {
                    Log.w(TAG, "Relay control: ${e.message}")
                }
            } finally {
                registered = false
            }
            Thread.sleep(backoff)
            backoff = (backoff * 2).coerceAtMost(60_000)
        }
    }

    private fun accept(token: String) {
        // optString returns "" when the "incoming" event has no token.
        if (token.isEmpty()) return
        var socket: Socket? = null
        try {
            socket = connectTo(host(context))
            val out = socket.getOutputStream()
            send(out, cmd("cmd" to "accept", "token" to token))
            awaitOk(socket, timeoutMillis = 30_000)
            lanProvider.relayAccept(socket)
        } catch (e: Exception) {
            runCatching { socket?.close() }
            Log.e(TAG, "Relay accept failed: ${e.message}")
        }
    }

    // ---- dialing: paired peers without a LAN or relay link ----

    private fun dialLoop(current: Int) {
        val myId = DeviceHelper.getDeviceId(context)
        while (running && session == current) {
            // The loop sleeps first, so the first dial pass comes 20 seconds after start.
            Thread.sleep(DIAL_INTERVAL_MS)
            // Peers are dialed only while the control connection is registered.
            if (!enabled(context) || !registered) continue
            for (device in KdeConnect.getInstance().devices.values) {
                if (!device.isPaired) continue
                // A peer already linked, directly or through the relay, is not dialed again.
                if (lanProvider.hasLanLink(device.deviceId) || LanLinkProvider.isRelayed(device.deviceId)) continue
                // Lower deviceId dials, the other answers: stops both
                // sides opening a pipe at once.
                if (myId >= device.deviceId) continue
                if (dialing.add(device.deviceId)) {
                    thread(isDaemon = true) {
                        try {
                            dial(device.deviceId)
                        } finally {
                            // Removal in finally lets the next pass retry, whether this dial
                            // succeeded or failed.
                            dialing.remove(device.deviceId)
                        }
                    }
                }
            }
        }
    }

    private fun dial(deviceId: String) {
        // No stored certificate -> we are not paired with this peer
        // and will not spend a pipe on it.
        val auth = pairAuth(context, deviceId) ?: return
        var socket: Socket? = null
        try {
            socket = connectTo(host(context))
            val out = socket.getOutputStream()
            send(out, cmd("cmd" to "dial", "deviceId" to deviceId,
                "from" to DeviceHelper.getDeviceId(context), "auth" to auth))
            awaitOk(socket, timeoutMillis = 30_000)
            Log.i(TAG, "Relay pipe to $deviceId up, handshaking")
            lanProvider.relayDial(socket, deviceId)
        } catch (e: Exception) {
            // The socket is closed on any failure, so refused dials do not pile up.
            runCatching { socket?.close() }
            // An offline peer is not logged.
            if (e.message?.contains("offline") != true) {
                Log.w(TAG, "Relay dial to $deviceId: ${e.message}")
            }
        }
    }

    private fun cmd(vararg pairs: Pair<String, Any>): JSONObject =
        JSONObject().apply { pairs.forEach { put(it.first, it.second) } }
}
