/*
 * Drives the main screen with fake peers. The Compose home list shows paired peers on the Devices
 * tab and unpaired ones only on the "+" tab. A device page outlives recreation, starts a plugin
 * action and opens that plugin's settings. Pairing from the page leaves the device paired and
 * shows its entry list. The settings tab stores the relay switch, and back removes the settings
 * fragment. A wide screen shows a hint and then a side-by-side device pane. The greeting menu
 * opens the custom device and trusted network screens. ActivityScenario launches every activity,
 * and the Compose rule only queries it.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.test.core.app.ActivityScenario
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayLinkProvider
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceType
import org.alvevex.kdeconnect.FakeLink
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.NetworkPacket
import org.alvevex.kdeconnect.Plugins.RemoteDisplayPlugin.RemoteDisplayActivity
import org.alvevex.kdeconnect.UserInterface.List.EntryItemWithIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty Compose rule launches nothing itself. It finds the Compose content of whatever
     * activity ActivityScenario has open.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun addDevice(id: String, name: String, type: DeviceType, paired: Boolean) {
        // With paired set, the fake peer's pair request is received and accepted before any screen
        // opens. Without it, the device is reachable but unpaired.
        FakeLink.connect(FakeLink.info(id, type, name), paired)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun homeListsDevicesAndDevicePageStartsPluginAction() {
        addDevice("desk", "Desk", DeviceType.DESKTOP, paired = true)
        addDevice("phone", "Phone", DeviceType.PHONE, paired = false)
        var settingsIntent: Intent? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Desk").assertExists()
            // Phone is unpaired, so it stays off the Devices tab until the "+" tab is chosen.
            compose.onNodeWithText("Phone").assertDoesNotExist()
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText("Phone").assertExists()
            compose.onNodeWithText("Devices").performClick()
            compose.onNodeWithText("Desk").performClick()
            // The device page comes back after recreation.
            scenario.recreate()
            scenario.onActivity { activity ->
                assertFalse(activity.findViewById<View>(R.id.device_view_compose)!!.isShown)
                val list = activity.findViewById<ListView>(R.id.entry_list)!!
                // The first EntryItemWithIcon row is the plugin action. For the paired desktop it
                // must start RemoteDisplayActivity with deviceId "desk".
                val action = (0 until list.adapter.count).first { list.adapter.getItem(it) is EntryItemWithIcon }
                list.performItemClick(null, action, 0)
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(RemoteDisplayActivity::class.java.name, started.component!!.className)
                assertEquals("desk", started.getStringExtra("deviceId"))
                // The last row opens the plugin settings. Its intent is kept so
                // PluginSettingsActivity can be launched once this scenario closes.
                list.performItemClick(null, list.adapter.count - 1, 0)
                settingsIntent = shadowOf(activity).nextStartedActivity
                // Back leaves the device page, and the home view is shown again.
                activity.onBackPressedDispatcher.onBackPressed()
                assertTrue(activity.findViewById<View>(R.id.device_view_compose)!!.isShown)
            }
        }
        ActivityScenario.launch<PluginSettingsActivity>(settingsIntent!!).use { scenario ->
            scenario.onActivity {
                val fragment = it.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder) as PluginSettingsFragment
                // That plugin's settings live in preferences named after it, with "_preferences"
                // appended.
                assertEquals("RemoteDisplayPlugin_preferences", fragment.preferenceManager.sharedPreferencesName)
            }
        }
    }

    @Test
    fun pairingFromTheDevicePage() {
        addDevice("phone", "Phone", DeviceType.PHONE, paired = false)
        val device = KdeConnect.getInstance().devices["phone"]!!
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText("Phone").performClick()
            scenario.onActivity { activity ->
                activity.findViewById<View>(R.id.pair_button)!!.performClick()
                // Pressing pair on an unpaired device's page moves it to Requested until the peer
                // answers.
                assertEquals(Device.PairState.Requested, device.pairState)
                // The peer's pair packet with pair true completes the request. The main looper is
                // idled so the page can redraw as paired.
                device.onPacketReceived(NetworkPacket(NetworkPacket.PACKET_TYPE_PAIR).apply { set("pair", true) })
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(device.isPaired)
                // Once paired, the pair request view is hidden and the plugin entry list is shown.
                assertFalse(activity.findViewById<View>(R.id.pair_request)!!.isShown)
                assertTrue(activity.findViewById<View>(R.id.entry_list)!!.isShown)
            }
        }
    }

    @Test
    fun settingsTabStoresRelaySwitch() {
        // The relay turned on here must not reach out to the default relay host: point it at this machine.
        PreferenceManager.getDefaultSharedPreferences(KdeConnect.getInstance()).edit()
            .putString(RelayLinkProvider.PREF_HOST, "127.0.0.1:9").commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Settings").performClick()
            scenario.onActivity { activity ->
                val settings = activity.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder) as SettingsFragment
                // The switch starts off, so one click must store true under PREF_ENABLED.
                settings.findPreference<SwitchPreferenceCompat>(RelayLinkProvider.PREF_ENABLED)!!.performClick()
                assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(RelayLinkProvider.PREF_ENABLED, false))
                activity.onBackPressedDispatcher.onBackPressed()
                // Back from the settings tab leaves nothing in the fragment placeholder.
                assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder))
            }
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideLayoutShowsDetailsUntilADeviceIsChosen() {
        addDevice("desk", "Desk", DeviceType.DESKTOP, paired = true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Select a device on the left to see what you can do with it.").assertExists()
            compose.onNodeWithText("Desk").performClick()
            scenario.onActivity { activity ->
                assertTrue(activity.findViewById<View>(R.id.title_panel)!!.isShown)
                assertTrue(activity.findViewById<View>(R.id.device_view_compose)!!.isShown)
                assertFalse(activity.findViewById<View>(R.id.device_view)!!.isShown)
                assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder) is DeviceFragment)
            }
        }
    }

    @Test
    fun greetingMenuOpensTheListScreens() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            for ((item, screen) in listOf("Custom device list" to CustomDevicesActivity::class, "Trusted networks" to TrustedNetworksActivity::class)) {
                // The first clickable node opens the greeting menu. It is opened again on each
                // pass before that pass's item is chosen.
                compose.onAllNodes(hasClickAction()).onFirst().performClick()
                compose.onNodeWithText(item).performClick()
                // nextStartedActivity consumes each launch, so every pass checks only the screen
                // its own item started.
                scenario.onActivity { assertEquals(screen.java.name, shadowOf(it).nextStartedActivity.component!!.className) }
            }
        }
    }
}
