/*
 * Supplies this device's own id, name and type: the id and name from default shared preferences,
 * the type from the current configuration.
 */
package org.alvevex.kdeconnect.Helpers

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.UUID
import org.alvevex.kdeconnect.DeviceType

object DeviceHelper {
    private const val KEY_DEVICE_ID = "device_id_preference"
    private const val KEY_DEVICE_NAME = "device_name_preference"

    /** This device's id: made once, then kept, so peers recognise it across restarts. */
    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        // A random UUID with its dashes turned into underscores; @Synchronized stops two first
        // calls from making different ids, and apply updates the in-memory preferences at once, so
        // the next call reads this id.
        val id = UUID.randomUUID().toString().replace('-', '_')
        prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    @JvmStatic
    fun getDeviceName(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_DEVICE_NAME, null) ?: Build.MODEL

    @JvmStatic
    fun getDeviceType(context: Context): DeviceType {
        val config = context.resources.configuration
        return when {
            // TV is checked first, so a television with a wide screen still counts as TV.
            config.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> DeviceType.TV
            // For example, a smallest width of 800 dp gives TABLET and 411 dp gives PHONE.
            config.smallestScreenWidthDp >= 600 -> DeviceType.TABLET
            else -> DeviceType.PHONE
        }
    }
}
