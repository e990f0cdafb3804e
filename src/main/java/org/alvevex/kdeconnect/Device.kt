/*
 * Tracks one peer: the links that reach it, its pairing state and the plugins that run for it. The
 * application's connection receiver adds and removes links. Outgoing packets try the links in
 * priority order on a background thread. Incoming packets come back through onPacketReceived,
 * which handles pair packets itself and passes other packets to plugins only while the device is
 * paired. Entering or leaving Paired writes or clears the shared-preference records and calls
 * reloadPlugins, which keeps plugins loaded only while the device is both paired and reachable.
 */
package org.alvevex.kdeconnect

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garravio.zorin_connect.R
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayPolicy
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper
import org.alvevex.kdeconnect.Helpers.ThreadHelper
import org.alvevex.kdeconnect.Plugins.Plugin
import org.alvevex.kdeconnect.Plugins.PluginFactory

/**
 * A peer device: its identity, its current links, its pairing state and, while paired and reachable,
 * its plugins. Packets from the links arrive in [onPacketReceived].
 */
class Device(val context: Context, deviceInfo: DeviceInfo) : BaseLink.PacketReceiver {

    /** A device remembered from an earlier pairing, offline until a link arrives. */
    constructor(context: Context, deviceId: String) : this(context, loadDeviceInfo(context, deviceId))

    /**
     * Requested means this side asked and is waiting for the peer; RequestedByPeer means the peer
     * asked and the user must accept or reject; a device found in the trusted file starts as
     * Paired.
     */
    enum class PairState { NotPaired, Requested, RequestedByPeer, Paired }

    /**
     * Pairing outcomes arrive on the thread that delivered the pair packet, or on the main thread
     * when a request times out.
     */
    interface PairingCallback {
        fun incomingPairRequest()
        fun pairingSuccessful()
        fun pairingFailed(error: String)
        fun unpaired()
    }

    fun interface PluginsChangedListener {
        fun onPluginsChanged(device: Device)
    }

    /**
     * sendPacketBlocking reports exactly one of these per packet: onSuccess or onFailure.
     */
    abstract class SendPacketStatusCallback {
        abstract fun onSuccess()
        abstract fun onFailure(e: Throwable)
    }

    /**
     * Replaced by each addLink with the newest link's identity; volatile so that sending and
     * receiving threads see the latest value.
     */
    @Volatile
    var deviceInfo: DeviceInfo = deviceInfo
        private set
    /**
     * Fixed at construction, even when a later link brings new info.
     */
    val deviceId: String = deviceInfo.id
    val name: String get() = deviceInfo.name
    val deviceType: DeviceType get() = deviceInfo.type

    /**
     * Kept sorted highest provider priority first; copy-on-write, so a send can iterate while
     * links come and go.
     */
    private val links = CopyOnWriteArrayList<BaseLink>()

    /** Names of the current links, e.g. "LanLink" or "RelayLink, BleLink"; null when unreachable. */
    val connectivityType: String? get() = links.joinToString(", ") { it.getName() }.ifEmpty { null }
    val isReachable: Boolean get() = links.isNotEmpty()

    /**
     * Read once from the trusted-devices file, so a remembered device is Paired before any link
     * exists.
     */
    @Volatile
    var pairState: PairState = if (isTrusted(context, deviceInfo.id)) PairState.Paired else PairState.NotPaired
        private set
    val isPaired: Boolean get() = pairState == PairState.Paired

    /**
     * Either empty or the full set from PluginFactory; reloadPlugins switches only between these
     * two.
     */
    private val loadedPlugins = ConcurrentHashMap<String, Plugin>()
    val plugins: Map<String, Plugin> get() = loadedPlugins

    private val pairingCallbacks = CopyOnWriteArrayList<PairingCallback>()
    private val pluginsChangedListeners = CopyOnWriteArrayList<PluginsChangedListener>()
    /**
     * Main-thread handler, used for the pairing timeout.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun addPairingCallback(cb: PairingCallback) { pairingCallbacks.add(cb) }
    fun removePairingCallback(cb: PairingCallback) { pairingCallbacks.remove(cb) }
    fun addPluginsChangedListener(l: PluginsChangedListener) { pluginsChangedListeners.add(l) }
    fun removePluginsChangedListener(l: PluginsChangedListener) { pluginsChangedListeners.remove(l) }

    // ---- links ----

    fun addLink(link: BaseLink) {
        // A link without a certificate (BLE) keeps the one already known.
        val info = link.getDeviceInfo()
        // A link with no certificate (e.g. BLE) keeps the certificate already known; a link that
        // carries one replaces it.
        deviceInfo = if (info.certificate == null) info.copy(certificate = deviceInfo.certificate) else info
        links.add(link)
        // If providers with priorities 3 and 1 both link, the priority-3 link sorts first and is
        // tried first when sending.
        links.sortWith(compareByDescending { it.linkProvider.getPriority() })
        link.addPacketReceiver(this)
        // A paired device's stored name, type and certificate are refreshed from each new link.
        if (isPaired) rememberDevice()
        reloadPlugins()
    }

    fun removeLink(link: BaseLink) {
        link.removePacketReceiver(this)
        links.remove(link)
        // When the last link goes, an unfinished request (Requested or RequestedByPeer) is
        // dropped, but Paired survives going offline.
        if (!isReachable && pairState != PairState.Paired) pairState = PairState.NotPaired
        reloadPlugins()
    }

    // ---- sending ----

    private val defaultCallback = object : SendPacketStatusCallback() {
        override fun onSuccess() {}
        override fun onFailure(e: Throwable) { Log.w(TAG, "Could not send a packet to $name", e) }
    }

    /**
     * The default callback only logs a failure.
     */
    fun sendPacket(np: NetworkPacket) = sendPacket(np, defaultCallback)

    fun sendPacket(np: NetworkPacket, callback: SendPacketStatusCallback) {
        // Returns at once; the send and its callback run on a pooled thread.
        ThreadHelper.execute { sendPacketBlocking(np, callback) }
    }

    /** Tries the links by priority until one takes the packet; reports once to [callback]. */
    fun sendPacketBlocking(np: NetworkPacket, callback: SendPacketStatusCallback): Boolean {
        // The relay policy is checked before any link is tried, so a blocked type fails without
        // being sent.
        if (RelayPolicy.blocks(context, np.type, deviceId, outbound = true)) {
            callback.onFailure(IOException("${np.type} may not cross the relay"))
            return false
        }
        // Keeps the latest link failure, so when every link fails only the last error is reported.
        var error: Throwable? = null
        val attempt = object : SendPacketStatusCallback() {
            override fun onSuccess() {}
            override fun onFailure(e: Throwable) { error = e }
        }
        // any() stops at the first link that returns true: if the top link fails and the second
        // takes the packet, the caller gets onSuccess and the first error is discarded. With no
        // links at all, the "not reachable" error is used.
        val sent = links.any { it.sendPacket(np, attempt, true) }
        if (sent) callback.onSuccess() else callback.onFailure(error ?: IOException("$name is not reachable"))
        return sent
    }

    // ---- receiving ----

    override fun onPacketReceived(np: NetworkPacket) {
        if (RelayPolicy.blocks(context, np.type, deviceId, outbound = false)) {
            Log.i(TAG, "Dropped ${np.type} from $name: not allowed over the relay")
            return
        }
        // Pair packets are handled before the paired check, because they are how pairing begins
        // and ends.
        if (np.type == NetworkPacket.PACKET_TYPE_PAIR) {
            onPairPacket(np.getBoolean("pair", false))
            return
        }
        if (!isPaired) {
            Log.w(TAG, "Ignoring ${np.type} from unpaired $name")
            return
        }
        // Every plugin that supports the type gets the packet, not just the first one; handled
        // counts how many returned true.
        val handled = loadedPlugins.values.filter { np.type in it.supportedPacketTypes }.count { it.onPacketReceived(np) }
        if (handled == 0) Log.w(TAG, "No plugin handled ${np.type} from $name")
    }

    // ---- pairing ----

    fun requestPairing() {
        // Fails at once when already paired or when no link could carry the request.
        when {
            isPaired -> return notifyPairingFailed(context.getString(R.string.error_already_paired))
            !isReachable -> return notifyPairingFailed(context.getString(R.string.error_not_reachable))
        }
        pairState = PairState.Requested
        sendPairPacket(true)
        // After 30 s, a request still in Requested state becomes NotPaired and is reported as
        // timed out; if the peer answered meanwhile, the state has changed and this does nothing.
        handler.postDelayed({
            if (pairState == PairState.Requested) {
                pairState = PairState.NotPaired
                notifyPairingFailed(context.getString(R.string.error_timed_out))
            }
        }, PAIRING_TIMEOUT_MS)
    }

    fun acceptPairing() {
        // Only a pending peer request can be accepted: reply first, then record the pairing.
        if (pairState != PairState.RequestedByPeer) return
        sendPairPacket(true)
        setPaired()
    }

    fun rejectPairing() {
        if (pairState != PairState.RequestedByPeer) return
        sendPairPacket(false)
        pairState = PairState.NotPaired
        notifyPairingFailed(context.getString(R.string.error_canceled_by_user))
    }

    /**
     * Sends the unpair packet and clears local trust whatever the current state.
     */
    fun unpair() {
        sendPairPacket(false)
        setUnpaired()
    }

    private fun onPairPacket(wantsPair: Boolean) {
        if (wantsPair) {
            // Peer wants to pair: completes our own request, re-confirms an existing pairing, or
            // otherwise asks the user.
            when (pairState) {
                PairState.Requested -> setPaired()
                // The peer lost our pairing; it is still trusted here, so confirm at once.
                PairState.Paired -> sendPairPacket(true)
                else -> {
                    pairState = PairState.RequestedByPeer
                    pairingCallbacks.forEach { it.incomingPairRequest() }
                    KdeConnect.getInstance().onDeviceListChanged()
                }
            }
        } else {
            when (pairState) {
                PairState.Paired -> setUnpaired()
                // An unpair for a device that is not paired is ignored.
                PairState.NotPaired -> {}
                else -> {
                    pairState = PairState.NotPaired
                    notifyPairingFailed(context.getString(R.string.error_canceled_by_other_peer))
                }
            }
        }
    }

    /**
     * Sent through the async sendPacket with the default callback, so a failure is only logged.
     */
    private fun sendPairPacket(pair: Boolean) = sendPacket(NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", pair) })

    private fun setPaired() {
        // The state is set first so reloadPlugins sees isPaired and loads plugins; the records are
        // written before the callbacks run.
        pairState = PairState.Paired
        rememberDevice()
        reloadPlugins()
        pairingCallbacks.forEach { it.pairingSuccessful() }
        KdeConnect.getInstance().onDeviceListChanged()
    }

    private fun setUnpaired() {
        pairState = PairState.NotPaired
        // Clearing the per-device file also removes the peer certificate SslHelper keeps there;
        // reloadPlugins then unloads plugins because isPaired is false.
        trustedDevices(context).edit().remove(deviceId).apply()
        devicePreferences(context, deviceId).edit().clear().apply()
        reloadPlugins()
        pairingCallbacks.forEach { it.unpaired() }
        KdeConnect.getInstance().onDeviceListChanged()
    }

    private fun notifyPairingFailed(error: String) {
        pairingCallbacks.forEach { it.pairingFailed(error) }
        KdeConnect.getInstance().onDeviceListChanged()
    }

    /** Stores the pairing, the name, the type and the certificate so they survive a restart. */
    private fun rememberDevice() {
        trustedDevices(context).edit().putBoolean(deviceId, true).apply()
        devicePreferences(context, deviceId).edit()
            .putString(KEY_NAME, name)
            .putString(KEY_TYPE, deviceType.toString())
            .apply()
        // The certificate is stored only when one is known, e.g. not for a remembered device whose
        // stored certificate could not be read.
        deviceInfo.certificate?.let { SslHelper.storeDeviceCertificate(context, deviceId, it) }
    }

    // ---- plugins ----

    /** Plugins run while the device is paired and reachable. */
    private fun reloadPlugins() {
        // Load when paired and reachable with none loaded; unload when not both and some are
        // loaded; otherwise nothing changes, so a second link does not recreate plugins.
        val wanted = isPaired && isReachable
        // The lock stops two threads from both instantiating plugins; listeners are called after
        // it is released.
        val changed = synchronized(loadedPlugins) {
            when {
                wanted && loadedPlugins.isEmpty() -> {
                    loadedPlugins.putAll(PluginFactory.instantiatePluginsForDevice(context, this))
                    true
                }
                !wanted && loadedPlugins.isNotEmpty() -> {
                    // Each plugin is destroyed before the map is cleared.
                    loadedPlugins.values.forEach { it.onDestroy() }
                    loadedPlugins.clear()
                    true
                }
                else -> false
            }
        }
        if (changed) pluginsChangedListeners.forEach { it.onPluginsChanged(this) }
    }

    companion object {
        private const val TAG = "Device"
        private const val PAIRING_TIMEOUT_MS = 30_000L
        private const val KEY_NAME = "deviceName"
        private const val KEY_TYPE = "deviceType"

        /**
         * One shared file mapping each paired device id to true.
         */
        @JvmStatic
        fun trustedDevices(context: Context) = context.getSharedPreferences("trusted_devices", Context.MODE_PRIVATE)

        /**
         * Each device has its own preferences file, named by its id.
         */
        @JvmStatic
        fun devicePreferences(context: Context, deviceId: String) =
            context.getSharedPreferences(deviceId, Context.MODE_PRIVATE)

        private fun isTrusted(context: Context, deviceId: String) = trustedDevices(context).getBoolean(deviceId, false)

        /**
         * Rebuilds a remembered device from its file: the name falls back to the id, a missing
         * type becomes DESKTOP, and the version is 0 with no capabilities until a link brings real
         * ones.
         */
        private fun loadDeviceInfo(context: Context, deviceId: String): DeviceInfo {
            val prefs = devicePreferences(context, deviceId)
            // A missing or unparseable certificate yields null rather than an exception.
            val certificate = runCatching { SslHelper.getDeviceCertificate(context, deviceId) }.getOrNull()
            return DeviceInfo(
                deviceId, prefs.getString(KEY_NAME, null) ?: deviceId, DeviceType.fromString(prefs.getString(KEY_TYPE, null)),
                0, emptySet(), emptySet(), certificate,
            )
        }
    }
}
