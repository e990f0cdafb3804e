package org.alvevex.kdeconnect.UserInterface

import android.content.Context
import android.net.Network
import android.view.View
import android.widget.ListView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.test.core.app.ActivityScenario
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.Backends.BaseLink
import org.alvevex.kdeconnect.Backends.BaseLinkProvider
import org.alvevex.kdeconnect.Backends.RelayBackend.RelayLinkProvider
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.DeviceInfo
import org.alvevex.kdeconnect.DeviceType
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
    @get:Rule
    val compose = createEmptyComposeRule()

    private object FakeProvider : BaseLinkProvider() {
        override fun onStart() {}
        override fun onStop() {}
        override fun onNetworkChange(network: Network) {}
        override fun getName() = "FakeProvider"
        override fun getPriority() = 0
    }

    /** Makes a device reachable; takes every packet. */
    private class FakeLink(context: Context, private val info: DeviceInfo) : BaseLink(context, FakeProvider) {
        override fun getName() = "LanLink"
        override fun getDeviceInfo() = info
        override fun disconnect() {}
        override fun sendPacket(np: NetworkPacket, callback: Device.SendPacketStatusCallback, sendPayloadFromSameThread: Boolean): Boolean {
            callback.onSuccess()
            return true
        }
    }

    private fun addDevice(id: String, name: String, type: DeviceType, paired: Boolean) {
        val app = KdeConnect.getInstance()
        if (paired) Device.trustedDevices(app).edit().putBoolean(id, true).commit()
        val info = DeviceInfo(id, name, type, DeviceInfo.PROTOCOL_VERSION, emptySet(), emptySet())
        app.devices[id] = Device(app, info).apply { addLink(FakeLink(app, info)) }
    }

    @Test
    fun homeListsDevicesAndDevicePageStartsPluginAction() {
        addDevice("desk", "Desk", DeviceType.DESKTOP, paired = true)
        addDevice("phone", "Phone", DeviceType.PHONE, paired = false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Desk").assertExists()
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
            val action = (0 until list.adapter.count).first { list.adapter.getItem(it) is EntryItemWithIcon }
            list.performItemClick(null, action, 0)
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(RemoteDisplayActivity::class.java.name, started.component!!.className)
            assertEquals("desk", started.getStringExtra("deviceId"))
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.findViewById<View>(R.id.device_view_compose)!!.isShown)
        }
    }

    @Test
    fun settingsTabStoresRelaySwitch() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Settings").performClick()
        scenario.onActivity { activity ->
            val settings = activity.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder) as SettingsFragment
            settings.findPreference<SwitchPreferenceCompat>(RelayLinkProvider.PREF_ENABLED)!!.performClick()
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(RelayLinkProvider.PREF_ENABLED, false))
            activity.onBackPressedDispatcher.onBackPressed()
            assertNull(activity.supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder))
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun wideLayoutShowsDetailsUntilADeviceIsChosen() {
        addDevice("desk", "Desk", DeviceType.DESKTOP, paired = true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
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
