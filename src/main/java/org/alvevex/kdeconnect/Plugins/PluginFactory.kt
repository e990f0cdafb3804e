package org.alvevex.kdeconnect.Plugins

import android.content.Context
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.Plugins.HotspotPlugin.HotspotPlugin
import org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin.RemoteDisplayPlugin

/**
 * Knows the plugins of the app and creates them for paired devices.
 */
object PluginFactory {

    /** Marks a plugin class the factory loads. */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class LoadablePlugin

    private val pluginClasses = listOf(HotspotPlugin::class.java, RemoteDisplayPlugin::class.java)

    /** Packet types some plugin here handles, as announced in the identity. */
    val incomingCapabilities: Set<String> by lazy { pluginClasses.flatMap { create(it).supportedPacketTypes.asList() }.toSet() }

    /** Packet types some plugin here sends. */
    val outgoingCapabilities: Set<String> by lazy { pluginClasses.flatMap { create(it).outgoingPacketTypes.asList() }.toSet() }

    /** Creates and starts every plugin for [device]; keyed by plugin key. */
    fun instantiatePluginsForDevice(context: Context, device: Device): Map<String, Plugin> =
        pluginClasses.map { create(it) }
            .onEach { it.setContext(context, device) }
            .filter { it.onCreate() }
            .associateBy { it.pluginKey }

    private fun create(pluginClass: Class<out Plugin>): Plugin = pluginClass.getDeclaredConstructor().newInstance()
}
