/*
 * Lets the user choose whether the LAN search runs on every network or only on listed Wi-Fi names.
 * The choice is kept in the default preferences through companion functions that other code can
 * call without this screen. Three Compose state fields drive the UI: the trust-all switch, the
 * stored list and the current SSID. Every change writes its preference and then forces the
 * background service to refresh connections. The SSID is offered as an add button only when it is
 * known and not yet listed.
 */
package org.alvevex.kdeconnect.UserInterface

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.preference.PreferenceManager
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.UserInterface.compose.KdeTheme

/**
 * The Wi-Fi networks the LAN provider looks for devices on, unless all networks are trusted.
 */
class TrustedNetworksActivity : ComponentActivity() {

    /**
     * Loaded from preferences in onCreate. These initial values last only until then.
     */
    private var trustAll by mutableStateOf(true)
    private var networks by mutableStateOf(emptyList<String>())
    /**
     * Null hides the add button. It is refreshed after the permission answer and on every resume.
     */
    private var ssid by mutableStateOf<String?>(null)

    /** Android gives the SSID only to apps holding the location permission. */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { ssid = currentSsid(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trustAll = allNetworksAllowed(this)
        networks = getTrustedNetworks(this)
        // Permission is asked for only when it is missing. The callback rereads the SSID whether
        // or not permission was granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Content is set after the state fields are loaded, so the first frame shows the stored
        // values.
        setContent { KdeTheme(this) { Screen() } }
    }

    override fun onResume() {
        super.onResume()
        // Reread on each resume, so coming back while on another network updates the add button.
        ssid = currentSsid(this)
    }

    @Composable
    private fun Screen() {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.trusted_networks), style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.trusted_networks_desc))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.trust_all_networks), Modifier.weight(1f))
                    // The new value is stored before the refresh, so the background service can
                    // read it.
                    Switch(checked = trustAll, onCheckedChange = {
                        trustAll = it
                        PreferenceManager.getDefaultSharedPreferences(this@TrustedNetworksActivity).edit()
                            .putBoolean(KEY_TRUST_ALL, it).apply()
                        BackgroundService.ForceRefreshConnections(this@TrustedNetworksActivity)
                    })
                }
                // While all networks are trusted the list is hidden, but it stays in preferences.
                if (!trustAll) {
                    val current = ssid
                    // On "Home" with networks ["Office"], the button adds it to give ["Office",
                    // "Home"]. Once Home is listed, the button goes away.
                    if (current != null && current !in networks) {
                        TextButton(onClick = { update(networks + current) }) {
                            Text(stringResource(R.string.add_trusted_network, current))
                        }
                    }
                    if (networks.isEmpty()) Text(stringResource(R.string.trusted_networks_empty))
                    // List minus removes the first equal entry. The add button only appears for
                    // names not yet listed, so it never adds a duplicate.
                    RemovableList(networks) { update(networks - it) }
                }
            }
        }
    }

    /**
     * Shared by add and remove. It sets the state that recomposes the screen, stores the list,
     * then refreshes connections.
     */
    private fun update(list: List<String>) {
        networks = list
        saveTrustedNetworks(this, list)
        BackgroundService.ForceRefreshConnections(this)
    }

    companion object {
        private const val KEY_NETWORKS = "trusted_network_preference"
        private const val KEY_TRUST_ALL = "trust_all_network_preference"

        @JvmStatic
        fun getTrustedNetworks(context: Context): List<String> = readStoredList(context, KEY_NETWORKS)

        @JvmStatic
        fun saveTrustedNetworks(context: Context, list: List<String>) = writeStoredList(context, KEY_NETWORKS, list)

        /**
         * Defaults to true, so a fresh install searches every network until the switch is turned
         * off.
         */
        @JvmStatic
        fun allNetworksAllowed(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_TRUST_ALL, true)

        /** Whether the LAN provider may look for devices on the current network. */
        @JvmStatic
        fun isTrustedNetwork(context: Context): Boolean =
            allNetworksAllowed(context) || currentSsid(context)?.let { it in getTrustedNetworks(context) } == true

        /** The current Wi-Fi SSID without its quotes; null when unknown or not on Wi-Fi. */
        @Suppress("DEPRECATION")
        private fun currentSsid(context: Context): String? {
            // Returns null when the Wi-Fi service cannot be obtained.
            val wifi = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            // Android reports an SSID in double quotes, so "\"Home\"" becomes Home.
            // removeSurrounding strips only a matching pair of quotes.
            val ssid = wifi.connectionInfo?.ssid?.removeSurrounding("\"") ?: return null
            // Android reports "<unknown ssid>" when the name is withheld. That case is treated the
            // same as not being on Wi-Fi.
            return ssid.takeUnless { it.isBlank() || it == "<unknown ssid>" }
        }
    }
}
