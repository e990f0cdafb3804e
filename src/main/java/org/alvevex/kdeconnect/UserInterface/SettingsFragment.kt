/*
 * Builds the Settings screen in code: a relay category with an enable switch, a host field and one
 * switch for each packet kind the relay may carry, then a connectivity category with one row that
 * asks for the hotspot permission. Each row's key writes straight into the default
 * SharedPreferences. While the fragment is resumed, a listener forces the background service to
 * refresh connections when the relay switch or host changes. Each resume also rebuilds the hotspot
 * row's summary from the latest diagnostics.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayLinkProvider
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayPolicy
import org.alvevex.kdeconnect.Plugins.HotspotPlugin.HotspotController

/**
 * The Settings tab: the relay and what may cross it, and the hotspot permission. All in the
 * default SharedPreferences, where the relay and the policy read them.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Set in onCreatePreferences, which the fragment runs during creation, so it is ready before
     * onResume reads it.
     */
    private lateinit var hotspot: Preference

    /** A new relay setting takes effect at once: the providers look again. */
    private val relayChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == RelayLinkProvider.PREF_ENABLED || key == RelayLinkProvider.PREF_HOST) {
            // Only these two keys trigger a refresh. The three RelayPolicy switches are not
            // listened for here, so changing one of them does not reconnect anything.
            BackgroundService.ForceRefreshConnections(requireContext())
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = preferenceManager.context
        val screen = preferenceManager.createPreferenceScreen(context)

        val relay = PreferenceCategory(context).apply { title = getString(R.string.settings_section_relay) }
        screen.addPreference(relay)
        relay.addPreference(SwitchPreferenceCompat(context).apply {
            key = RelayLinkProvider.PREF_ENABLED
            title = getString(R.string.settings_relay_enable)
            summary = getString(R.string.settings_relay_enable_desc)
        })
        relay.addPreference(EditTextPreference(context).apply {
            key = RelayLinkProvider.PREF_HOST
            title = getString(R.string.settings_relay_host)
            dialogTitle = title
            // The summary comes from RelayLinkProvider.host(context), not from the raw text in the
            // field.
            summaryProvider = Preference.SummaryProvider<EditTextPreference> { RelayLinkProvider.host(context) }
        })
        // Each pair joins a RelayPolicy key to its title string. All three switches share one
        // description.
        for ((key, title) in listOf(
            RelayPolicy.PREF_ALLOW_CLIPBOARD to R.string.settings_relay_allow_clipboard,
            RelayPolicy.PREF_ALLOW_NOTIFICATIONS to R.string.settings_relay_allow_notifications,
            RelayPolicy.PREF_ALLOW_REMOTE_INPUT to R.string.settings_relay_allow_remote_input,
        )) {
            relay.addPreference(SwitchPreferenceCompat(context).apply {
                this.key = key
                this.title = getString(title)
                summary = getString(R.string.settings_relay_allow_desc)
            })
        }

        val connectivity = PreferenceCategory(context).apply { title = getString(R.string.settings_section_connectivity) }
        screen.addPreference(connectivity)
        hotspot = Preference(context).apply {
            title = getString(R.string.hotspot_permission_setting)
            setOnPreferenceClickListener {
                // The request code is passed on with the permission request. Nothing in this
                // fragment reads the result.
                HotspotController(context).requestShizukuPermission(SHIZUKU_REQUEST_CODE)
                true
            }
        }
        connectivity.addPreference(hotspot)

        // Assigning the screen last attaches the whole tree built above in one step.
        preferenceScreen = screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The last rows stay reachable above the home's bottom bar, which is drawn over this list.
        listView.clipToPadding = false
        // The padding is 96dp converted to pixels. At a density of 2.75 that is (96 *
        // 2.75).toInt() = 264 px.
        listView.setPadding(0, 0, 0, (96 * resources.displayMetrics.density).toInt())
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so the listener fires only while the screen is
        // showing. It is kept in a field because SharedPreferences holds its listeners weakly.
        preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(relayChanged)
        // Rebuilt on every resume, so an attempt made elsewhere shows up when the user comes back.
        hotspot.summary = getString(R.string.hotspot_permission_setting_desc) + "\n" +
            (HotspotController.lastDiagnostics ?: getString(R.string.hotspot_no_attempts_yet))
    }

    override fun onPause() {
        preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(relayChanged)
        super.onPause()
    }

    private companion object {
        const val SHIZUKU_REQUEST_CODE = 7316
    }
}
