package org.alvevex.kdeconnect.Backends

import android.net.Network
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Finds peers over one kind of transport and reports the links it makes to its receivers (the app).
 */
abstract class BaseLinkProvider {

    interface ConnectionReceiver {
        fun onConnectionReceived(link: BaseLink)
        fun onConnectionLost(link: BaseLink)
    }

    private val connectionReceivers = CopyOnWriteArrayList<ConnectionReceiver>()

    fun addConnectionReceiver(cr: ConnectionReceiver) { connectionReceivers.addIfAbsent(cr) }
    fun removeConnectionReceiver(cr: ConnectionReceiver) { connectionReceivers.remove(cr) }

    protected fun onConnectionReceived(link: BaseLink) {
        connectionReceivers.forEach { it.onConnectionReceived(link) }
    }

    protected fun onConnectionLost(link: BaseLink) {
        connectionReceivers.forEach { it.onConnectionLost(link) }
    }

    abstract fun onStart()
    abstract fun onStop()
    abstract fun onNetworkChange(network: Network)

    /** Look for peers again now (BackgroundService.ForceRefreshConnections). */
    open fun refresh() {}

    abstract fun getName(): String
    abstract fun getPriority(): Int
}
