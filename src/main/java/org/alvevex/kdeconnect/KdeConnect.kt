/*
 * Application singleton whose onCreate sets up the app in an order each step depends on. It owns
 * the device map, which the providers' connection receiver updates: a link for a new id creates a
 * Device, and a lost link may remove one. Each change notifies the registered list callbacks, and
 * Device and BackgroundService reach the application through getInstance.
 */
package org.alvevex.kdeconnect

import android.app.Application
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.Helpers.CrashReporter
import org.alvevex.kdeconnect.Helpers.NotificationHelper
import org.alvevex.kdeconnect.Helpers.SecurityHelpers.SslHelper

/**
 * The application: holds the known devices and receives the links the providers make.
 */
class KdeConnect : Application() {

    fun interface DeviceListChangedCallback {
        fun onDeviceListChanged()
    }

    /** Known devices by id: paired ones (offline until a link arrives) and reachable unpaired ones. */
    val devices = ConcurrentHashMap<String, Device>()

    /**
     * Keyed by a caller-chosen string; registering again with the same key replaces the earlier
     * callback.
     */
    private val deviceListChangedCallbacks = ConcurrentHashMap<String, DeviceListChangedCallback>()

    val connectionReceiver = object : BaseLinkProvider.ConnectionReceiver {
        override fun onConnectionReceived(link: BaseLink) {
            // The first link for an id creates the Device from that link's info; later links for
            // the same id go to the same Device.
            val device = devices.getOrPut(link.deviceId) { Device(this@KdeConnect, link.getDeviceInfo()) }
            Log.i(TAG, "Link ${link.getName()} to ${link.getDeviceInfo().name}")
            device.addLink(link)
            onDeviceListChanged()
        }

        override fun onConnectionLost(link: BaseLink) {
            // A loss for an unknown device id is ignored.
            val device = devices[link.deviceId] ?: return
            device.removeLink(link)
            // Unpaired devices are only listed while they can be reached.
            if (!device.isReachable && !device.isPaired) devices.remove(link.deviceId)
            onDeviceListChanged()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, because the devices and the connection receiver call getInstance.
        instance = this
        CrashReporter.install(this)
        // The certificate must exist before devices and providers read it.
        SslHelper.initialiseCertificate(this)
        NotificationHelper.initializeChannels(this)
        // Paired devices are restored offline before the providers start, so their first link
        // attaches to the existing Device.
        Device.trustedDevices(this).all.keys.forEach { id -> devices[id] = Device(this, id) }
        BackgroundService.start(this)
    }

    /**
     * A null id gives null.
     */
    fun getDevice(id: String?): Device? = id?.let { devices[it] }

    fun addDeviceListChangedCallback(key: String, cb: DeviceListChangedCallback) {
        deviceListChangedCallbacks[key] = cb
    }

    fun removeDeviceListChangedCallback(key: String) {
        deviceListChangedCallbacks.remove(key)
    }

    fun onDeviceListChanged() {
        // Callbacks run on the caller's thread, which may be a link thread.
        deviceListChangedCallbacks.values.forEach { it.onDeviceListChanged() }
    }

    companion object {
        private const val TAG = "KdeConnect"
        /**
         * Calling getInstance before onCreate has run throws, because the property is lateinit.
         */
        private lateinit var instance: KdeConnect

        @JvmStatic
        fun getInstance(): KdeConnect = instance
    }
}
