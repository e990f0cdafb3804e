/*
 * Opens the settings of one plugin of one device, both named by intent extras. It closes itself
 * when either can't be found or when the plugin offers no settings fragment.
 */
package org.alvevex.kdeconnect.UserInterface

import android.os.Bundle
import android.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.KdeConnect

/**
 * Shows the settings fragment of the plugin [EXTRA_PLUGIN_KEY] of the device [EXTRA_DEVICE_ID].
 */
class PluginSettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val plugin = KdeConnect.getInstance().getDevice(intent.getStringExtra(EXTRA_DEVICE_ID))
            ?.plugins?.get(intent.getStringExtra(EXTRA_PLUGIN_KEY).orEmpty())
        // The plugin is gone when the device was unpaired or went offline meanwhile.
        if (plugin == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_plugin_settings)
        title = getString(R.string.plugin_settings_with_name, plugin.displayName)
        findViewById<Toolbar>(R.id.toolbar)!!.title = title
        // After a recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on first creation.
        if (savedInstanceState == null) {
            // A plugin that returns no fragment ends the activity, even though the layout is
            // already set.
            val fragment = plugin.getSettingsFragment(this) ?: return finish()
            supportFragmentManager.beginTransaction().replace(R.id.fragmentPlaceHolder, fragment).commit()
        }
    }

    companion object {
        const val EXTRA_DEVICE_ID = "deviceId"
        const val EXTRA_PLUGIN_KEY = "pluginKey"
    }
}
