package org.alvevex.kdeconnect.UserInterface

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.preference.PreferenceFragmentCompat

/**
 * A plugin's settings, from the preference xml the plugin names. They are stored in the plugin's own
 * preferences file, [preferencesName].
 */
open class PluginSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val args = requireArguments()
        preferenceManager.sharedPreferencesName = preferencesName(args.getString(ARG_PLUGIN_KEY)!!)
        setPreferencesFromResource(args.getInt(ARG_LAYOUT), rootKey)
    }

    companion object {
        private const val ARG_PLUGIN_KEY = "pluginKey"
        private const val ARG_LAYOUT = "layout"

        /** Name of the SharedPreferences file that holds the settings of the plugin [pluginKey]. */
        @JvmStatic
        fun preferencesName(pluginKey: String) = "${pluginKey}_preferences"

        @JvmStatic
        fun newInstance(pluginKey: String, layout: Int) = PluginSettingsFragment().apply {
            arguments = bundleOf(ARG_PLUGIN_KEY to pluginKey, ARG_LAYOUT to layout)
        }
    }
}
