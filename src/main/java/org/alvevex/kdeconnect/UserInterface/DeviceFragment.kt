/*
 * Shows one device's page and keeps it current. The device is looked up by id on every access.
 * Between onStart and onStop the fragment listens to that device's pairing and plugin changes and
 * to the device list, and each of these posts refresh to the main thread. refresh rebuilds the
 * whole page from the current state: title and status, the pairing area, the list of plugin
 * actions and settings, and the toolbar menu. Button and list clicks call into Device or start
 * activities, then refresh at once.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.Plugins.Plugin
import org.alvevex.kdeconnect.UserInterface.List.EntryItem
import org.alvevex.kdeconnect.UserInterface.List.EntryItemWithIcon
import org.alvevex.kdeconnect.UserInterface.List.ListAdapter
import org.alvevex.kdeconnect.UserInterface.List.SectionItem

/**
 * The page of one device: its name and state, pairing, and, once paired and reachable, its plugins'
 * actions and settings. Plugins that ask for it are also in the toolbar menu, next to Unpair.
 */
class DeviceFragment : Fragment(R.layout.activity_device) {

    /**
     * The argument is required, so a fragment created other than through newInstance throws here.
     */
    private val deviceId: String get() = requireArguments().getString(ARG_DEVICE_ID)!!
    /**
     * The lookup can return null, so every use handles a missing device.
     */
    private val device: Device? get() = KdeConnect.getInstance().getDevice(deviceId)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * The error is shown only while the state is NotPaired, and it is cleared when pairing is
     * requested again.
     */
    private var pairError: String? = null

    /** The device whose callbacks are registered while started. */
    private var watched: Device? = null

    private val pairingCallback = object : Device.PairingCallback {
        override fun incomingPairRequest() = refreshLater()
        override fun pairingSuccessful() = refreshLater()
        override fun unpaired() = refreshLater()
        // Both the error and the refresh run on the main thread, so refresh reads the new error.
        override fun pairingFailed(error: String) {
            handler.post {
                pairError = error
                refresh()
            }
        }
    }

    private val pluginsChanged = Device.PluginsChangedListener { refreshLater() }

    /** A tappable action of a plugin. */
    private class ActionItem(val plugin: Plugin, icon: Drawable) :
        EntryItemWithIcon(plugin.actionName, icon)

    /** Opens a plugin's settings. */
    private class SettingsItem(val plugin: Plugin) : EntryItem(plugin.displayName, plugin.description)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.pair_button)!!.setOnClickListener {
            pairError = null
            device?.requestPairing()
            refresh()
        }
        view.findViewById<Button>(R.id.accept_button)!!.setOnClickListener {
            device?.acceptPairing()
            refresh()
        }
        view.findViewById<Button>(R.id.reject_button)!!.setOnClickListener {
            device?.rejectPairing()
            refresh()
        }
        /**
         * Only action and settings rows react to clicks; section headers fall through the when.
         */
        view.findViewById<ListView>(R.id.entry_list)!!.setOnItemClickListener { parent, _, position, _ ->
            when (val item = parent.adapter.getItem(position)) {
                is ActionItem -> item.plugin.startMainActivity(requireActivity())
                is SettingsItem -> startActivity(
                    Intent(requireContext(), PluginSettingsActivity::class.java)
                        .putExtra(PluginSettingsActivity.EXTRA_DEVICE_ID, deviceId)
                        .putExtra(PluginSettingsActivity.EXTRA_PLUGIN_KEY, item.plugin.pluginKey)
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The device object is kept so that onStop removes the listeners from the same instance
        // they were added to, even if the lookup later returns another object or none.
        watched = device?.also {
            it.addPairingCallback(pairingCallback)
            it.addPluginsChangedListener(pluginsChanged)
        }
        // Reachability changes arrive as device list changes.
        KdeConnect.getInstance().addDeviceListChangedCallback(CALLBACK_KEY) { refreshLater() }
        refresh()
    }

    override fun onStop() {
        KdeConnect.getInstance().removeDeviceListChangedCallback(CALLBACK_KEY)
        watched?.removePluginsChangedListener(pluginsChanged)
        watched?.removePairingCallback(pairingCallback)
        watched = null
        super.onStop()
    }

    /** The callbacks come on any thread; the views are touched on the main one. */
    private fun refreshLater() {
        handler.post { refresh() }
    }

    private fun refresh() {
        // A refresh posted after the view is destroyed does nothing.
        val view = view ?: return
        val device = device
        // A device that can't be found is shown as not paired and not reachable.
        val state = device?.pairState ?: Device.PairState.NotPaired
        val reachable = device?.isReachable == true
        val paired = state == Device.PairState.Paired

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.title = device?.name ?: deviceId
        // Paired and reachable reads as connected, and paired alone reads as offline. Any other
        // state, including a pending request, reads as not paired.
        toolbar.subtitle = getString(
            when {
                paired && reachable -> R.string.device_status_connected
                paired -> R.string.device_status_offline
                else -> R.string.device_not_paired
            }
        )
        view.findViewById<View>(R.id.not_reachable_message)!!.isVisible = !reachable

        view.findViewById<View>(R.id.pair_request)!!.isVisible = !paired && reachable
        view.findViewById<TextView>(R.id.pair_message)!!.text = when (state) {
            Device.PairState.RequestedByPeer -> getString(R.string.pairing_request_from, device?.name)
            Device.PairState.Requested -> getString(R.string.pair_requested)
            else -> getString(R.string.pairing_description)
        }
        view.findViewById<TextView>(R.id.pair_error)!!.apply {
            text = pairError
            // The error is hidden while a request is pending or after pairing, though its text
            // stays until the next tap on pair.
            isVisible = pairError != null && state == Device.PairState.NotPaired
        }
        view.findViewById<View>(R.id.pair_progress)!!.isVisible = state == Device.PairState.Requested
        view.findViewById<View>(R.id.pair_button)!!.isVisible = state == Device.PairState.NotPaired
        view.findViewById<View>(R.id.pair_request_buttons)!!.isVisible = state == Device.PairState.RequestedByPeer

        // Plugins are listed only for a paired device, ordered by display name.
        val plugins = if (paired) device?.plugins?.values?.sortedBy { it.displayName }.orEmpty() else emptyList()
        val actions = plugins.filter { it.displayAsButton(requireContext()) }
        val withSettings = plugins.filter { it.hasSettings() }
        val items = ArrayList<ListAdapter.Item>()
        // Each section header is marked empty when no plugin falls under it.
        items += SectionItem(getString(R.string.device_actions)).apply { isEmpty = actions.isEmpty() }
        actions.mapTo(items) { ActionItem(it, ContextCompat.getDrawable(requireContext(), it.icon)!!) }
        items += SectionItem(getString(R.string.device_menu_plugins)).apply { isEmpty = withSettings.isEmpty() }
        withSettings.mapTo(items) { SettingsItem(it) }
        view.findViewById<ListView>(R.id.entry_list)!!.apply {
            adapter = ListAdapter(requireContext(), items)
            // The list is rebuilt on every refresh but is visible only while the device is paired
            // and reachable.
            isVisible = paired && reachable
        }

        // Clearing first keeps repeated refreshes from adding the same entries again.
        toolbar.menu.clear()
        plugins.filter { it.displayInContextMenu() }.forEach { plugin ->
            toolbar.menu.add(plugin.actionName).setOnMenuItemClickListener {
                plugin.startMainActivity(requireActivity())
                true
            }
        }
        // Unpair is offered only for a paired device, and its click acts on the device found
        // during this refresh.
        if (paired && device != null) {
            toolbar.menu.add(R.string.device_menu_unpair).setOnMenuItemClickListener {
                device.unpair()
                true
            }
        }
    }

    companion object {
        private const val ARG_DEVICE_ID = "deviceId"
        private const val CALLBACK_KEY = "DeviceFragment"

        fun newInstance(deviceId: String) = DeviceFragment().apply { arguments = bundleOf(ARG_DEVICE_ID to deviceId) }
    }
}
