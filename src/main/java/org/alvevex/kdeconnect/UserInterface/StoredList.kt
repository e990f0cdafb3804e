/*
 * Keeps a list of strings as one comma-joined preference value and shows such a list as rows, each
 * with a remove button. TrustedNetworksActivity stores its Wi-Fi names through these functions.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.preference.PreferenceManager
import com.garravio.zorin_connect.R

/** A list of strings kept in the default preferences under [key], joined with ",". */
internal fun readStoredList(context: Context, key: String): List<String> =
    PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
        .orEmpty().split(",").filter { it.isNotBlank() }

/**
 * This is the inverse of readStoredList: ["home", "office"] is stored as "home,office". An entry
 * that contains a comma comes back split in two, and blank entries are dropped on the next read.
 */
internal fun writeStoredList(context: Context, key: String, list: List<String>) {
    // apply() updates the in-memory value at once and writes to disk later, so a read right after
    // sees the new list.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, list.joinToString(",")).apply()
}

/** One row per entry, each with a remove button. */
@Composable
internal fun RemovableList(entries: List<String>, onRemove: (String) -> Unit) {
    LazyColumn {
        // No key is given, so rows are tracked by position rather than by entry.
        items(entries) { entry ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(entry, Modifier.weight(1f))
                // The callback receives the entry's text, so the caller removes it by value.
                IconButton(onClick = { onRemove(entry) }) {
                    Icon(Icons.Default.Delete, stringResource(R.string.remove))
                }
            }
        }
    }
}
