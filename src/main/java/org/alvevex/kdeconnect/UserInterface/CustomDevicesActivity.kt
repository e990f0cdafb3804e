/*
 * Edits the list of hosts that the LAN provider announces itself to directly. onCreate reads the
 * stored list into Compose state. Adding goes through add, which validates the host and refuses
 * duplicates. Both adding and removing go through update, which stores the list and forces a
 * connection refresh so the change takes effect at once.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.UserInterface.compose.KdeTextField
import org.alvevex.kdeconnect.UserInterface.compose.KdeTheme

/**
 * Hosts the LAN provider announces itself to directly, for networks where discovery by broadcast
 * does not reach the other device.
 */
class CustomDevicesActivity : ComponentActivity() {

    /**
     * This is Compose state, so assigning a new list redraws the screen.
     */
    private var hosts by mutableStateOf(emptyList<String>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hosts = getCustomDeviceList(this)
        setContent { KdeTheme(this) { Screen() } }
    }

    @Composable
    private fun Screen() {
        val input = remember { mutableStateOf("") }
        var error by remember { mutableStateOf<Int?>(null) }
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp)) {
                Text(stringResource(R.string.custom_device_list), style = MaterialTheme.typography.headlineSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    KdeTextField(Modifier.weight(1f), input, stringResource(R.string.add_device_hint))
                    // The field is cleared only when add accepts the host; otherwise it keeps the
                    // text and the error appears below it.
                    TextButton(onClick = {
                        error = add(input.value.trim())
                        if (error == null) input.value = ""
                    }) { Text(stringResource(R.string.add_device_dialog_title)) }
                }
                error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                RemovableList(hosts) { update(hosts - it) }
            }
        }
    }

    /** Adds [host], or returns the message that refuses it. */
    private fun add(host: String): Int? = when {
        // Validation comes before the duplicate check. Duplicates are found ignoring case, so
        // "Host.lan" and "host.lan" count as one.
        !isPlausibleHost(host) -> R.string.device_host_invalid
        hosts.any { it.equals(host, ignoreCase = true) } -> R.string.device_host_duplicate
        else -> {
            update(hosts + host)
            null
        }
    }

    /** Stores [list], and has the LAN provider announce itself to it at once. */
    private fun update(list: List<String>) {
        hosts = list
        saveCustomDeviceList(this, list)
        BackgroundService.ForceRefreshConnections(this)
    }

    companion object {
        private const val KEY_CUSTOM_DEVICES = "device_list_preference"

        /**
         * One name part: 1 to 63 letters, digits or hyphens, starting and ending with a letter or
         * digit.
         */
        private const val LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"

        /** A host name or IPv4 address, or an IPv6 address in brackets; no port: announcements go to UDP_PORT. */
        private val HOST = Regex("$LABEL(?:\\.$LABEL)*|\\[[0-9A-Fa-f:.]+]")

        private fun isPlausibleHost(host: String): Boolean = HOST.matches(host)

        @JvmStatic
        fun getCustomDeviceList(context: Context): List<String> = readStoredList(context, KEY_CUSTOM_DEVICES)

        @JvmStatic
        fun saveCustomDeviceList(context: Context, list: List<String>) = writeStoredList(context, KEY_CUSTOM_DEVICES, list)
    }
}
