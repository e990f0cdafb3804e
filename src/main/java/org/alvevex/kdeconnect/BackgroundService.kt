package org.alvevex.kdeconnect

import android.content.Context
import android.net.ConnectivityManager
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.Backends.BleBackend.BleLinkProvider
import org.alvevex.kdeconnect.Backends.LanBackend.LanLinkProvider
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayLinkProvider

/**
 * Runs the link providers (LAN, relay, BLE) for the life of the app.
 */
object BackgroundService {

    @Volatile
    var linkProviders: List<BaseLinkProvider> = emptyList()
        private set

    /** Starts the providers, stopping any started before (a new app instance replaces them). */
    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        linkProviders.forEach { it.onStop() }
        val lan = LanLinkProvider(app)
        linkProviders = listOf(lan, RelayLinkProvider(app, lan), BleLinkProvider(app))
        linkProviders.forEach {
            it.addConnectionReceiver(KdeConnect.getInstance().connectionReceiver)
            it.onStart()
        }
    }

    /** Makes every provider look for peers again. */
    @JvmStatic
    fun ForceRefreshConnections(context: Context) {
        val network = context.getSystemService(ConnectivityManager::class.java)?.activeNetwork
        linkProviders.forEach { provider ->
            network?.let { provider.onNetworkChange(it) }
            provider.refresh()
        }
    }
}
