package org.alvevex.kdeconnect.UserInterface

import android.Manifest
import android.app.Application
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garravio.zorin_connect.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class NetworkListsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun customHostAddedInvalidAndDuplicateRefusedRemoved() {
        ActivityScenario.launch(CustomDevicesActivity::class.java).use {
            // Replaces the text in the only text field, then taps the button labelled with the add
            // dialog's title string.
            fun add(host: String) {
                compose.onNode(hasSetTextAction()).performTextReplacement(host)
                compose.onNodeWithText(app.getString(R.string.add_device_dialog_title)).performClick()
            }
            add("127.0.0.2:1716")
            // The refused host is not stored: after desk.local is added, the list holds only that
            // entry.
            compose.onNodeWithText(app.getString(R.string.device_host_invalid)).assertExists()
            add("desk.local")
            assertEquals(listOf("desk.local"), CustomDevicesActivity.getCustomDeviceList(app))
            // Duplicates are matched without regard to case, so the list keeps its single entry
            // and the duplicate message appears.
            add("DESK.local")
            compose.onNodeWithText(app.getString(R.string.device_host_duplicate)).assertExists()
            compose.onNodeWithContentDescription(app.getString(R.string.remove)).performClick()
            assertEquals(emptyList<String>(), CustomDevicesActivity.getCustomDeviceList(app))
        }
    }

    @Test
    fun currentNetworkTrustedAfterTrustAllIsOff() {
        // The shadow Wi-Fi reports SSID "Home", and fine location permission is granted so that
        // the name of the current network can be read.
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID("Home")
        shadowOf(app.getSystemService(WifiManager::class.java)!!).setConnectionInfo(wifiInfo)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(TrustedNetworksActivity::class.java).use {
            assertTrue(TrustedNetworksActivity.isTrustedNetwork(app))
            // The only toggleable node is the trust-all switch. Turning it off leaves "Home"
            // untrusted until it is added below.
            compose.onNode(isToggleable()).performClick()
            assertFalse(TrustedNetworksActivity.isTrustedNetwork(app))
            // The add button is labelled with the current SSID. Tapping it stores "Home" and makes
            // the current network trusted again.
            compose.onNodeWithText(app.getString(R.string.add_trusted_network, "Home")).performClick()
            assertEquals(listOf("Home"), TrustedNetworksActivity.getTrustedNetworks(app))
            assertTrue(TrustedNetworksActivity.isTrustedNetwork(app))
        }
    }
}
