/*
 * Drives the start screen: Compose draws the home tabs and device lists from snapshot-state
 * fields, while the fragment place holder holds either a device page or the settings. At run time
 * showScreen changes the screen. It records the screen code and device id, keeps the tab in step
 * with settings, swaps or removes the fragment synchronously, then calls updateViews to set
 * visibility and back handling. refreshDevices rebuilds the device lists from the KdeConnect
 * device map on start, and again on each device-list callback until stop. The screen and device id
 * survive recreation through the saved instance state.
 */
package org.alvevex.kdeconnect.UserInterface

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.garravio.zorin_connect.R
import java.util.concurrent.atomic.AtomicBoolean
import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.Device
import org.alvevex.kdeconnect.Helpers.MyDeviceInfo
import org.alvevex.kdeconnect.KdeConnect
import org.alvevex.kdeconnect.UserInterface.compose.DeviceCardModel
import org.alvevex.kdeconnect.UserInterface.compose.HomeScreen
import org.alvevex.kdeconnect.UserInterface.compose.HomeTab
import org.alvevex.kdeconnect.UserInterface.compose.KdeTheme
import org.alvevex.kdeconnect.UserInterface.compose.MyDeviceDetailPage

/**
 * Screen codes kept in screen and in the saved state; SCREEN_DEVICE and SCREEN_SETTINGS put a
 * fragment in the place holder, while showScreen removes it for any other code.
 */
private const val SCREEN_OVERVIEW = 0

private const val SCREEN_DEVICE = 1

private const val SCREEN_SETTINGS = 2

private const val SCREEN_ABOUT = 3

/**
 * Bundle keys for the screen code and the selected device id.
 */
private const val STATE_SCREEN = "selected_screen"

private const val STATE_SELECTED_DEVICE = "selected_device"

private const val STORAGE_LOCATION_CONFIGURED = 2020

private var promptedUpdateSha: String? = null

private val updateCheckInFlight = AtomicBoolean(false)

/** Connection icon for each link name in [Device.connectivityType]. */
private val LINK_ICONS = mapOf(
    "LanLink" to R.drawable.ic_wifi,
    "RelayLink" to R.drawable.ic_globe_24dp,
    "BleLink" to R.drawable.ic_bluetooth,
)

/**
 * The start screen: the Compose home with its tabs, and the device page or the settings in the
 * fragment place holder. Wide screens (layout-w600dp) show the home as a side pane.
 */
class MainActivity : FragmentActivity() {

    // Plain fields, not Compose state: they reach the views only through showScreen and
    // updateViews.
    private var screen = SCREEN_OVERVIEW
    private var selectedDevice: String? = null

    // Snapshot state read by HomeScreen; assigning any of these recomposes the home.
    private var tab by mutableStateOf(HomeTab.DEVICES)
    private var myDevice by mutableStateOf<MyDeviceInfo?>(null)
    private var connected by mutableStateOf(emptyList<DeviceCardModel>())
    private var offline by mutableStateOf(emptyList<DeviceCardModel>())
    private var unpaired by mutableStateOf(emptyList<DeviceCardModel>())

    private val handler = Handler(Looper.getMainLooper())

    // Starts disabled so back leaves the activity from the overview; updateViews enables it on any
    // other screen, where back returns to the overview.
    private val backToOverview = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = showScreen(SCREEN_OVERVIEW, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        onBackPressedDispatcher.addCallback(this, backToOverview)
        myDevice = MyDeviceInfo.collect(this)

        // A wide layout is recognised by the sidebar container being present, and the home is then
        // told it is embedded.
        val wide = findViewById<View>(R.id.sidebar_container) != null
        findViewById<ComposeView>(R.id.device_view_compose)!!.setContent {
            KdeTheme(this) {
                HomeScreen(
                    selectedTab = tab,
                    onTabSelected = ::selectTab,
                    info = myDevice,
                    connected = connected,
                    offline = offline,
                    unpaired = unpaired,
                    onDeviceClicked = { showScreen(SCREEN_DEVICE, it.deviceId) },
                    onRefresh = { BackgroundService.ForceRefreshConnections(this) },
                    onCustomDeviceList = { startActivity(Intent(this, CustomDevicesActivity::class.java)) },
                    onTrustedNetworks = { startActivity(Intent(this, TrustedNetworksActivity::class.java)) },
                    embedded = wide,
                )
            }
        }
        // device_view may be absent from the layout, hence the safe call.
        findViewById<ComposeView>(R.id.device_view)?.setContent {
            KdeTheme(this) { MyDeviceDetailPage(myDevice) }
        }

        // The FragmentManager restores the fragment itself; only the screen it stands for is read.
        if (savedInstanceState != null) {
            screen = savedInstanceState.getInt(STATE_SCREEN, SCREEN_OVERVIEW)
            selectedDevice = savedInstanceState.getString(STATE_SELECTED_DEVICE)
            // The tab itself is not saved, so a restored settings screen also restores the
            // settings tab.
            if (screen == SCREEN_SETTINGS) tab = HomeTab.SETTINGS
        }
        // Sets visibility and back handling for the restored or default screen.
        updateViews()
    }

    override fun onStart() {
        super.onStart()
        // The callback is registered under a fixed key that onStop removes again, and each refresh
        // is posted to the main looper. The direct call fills the lists at once, because changes
        // made while stopped were not seen.
        KdeConnect.getInstance().addDeviceListChangedCallback(CALLBACK_KEY) { handler.post { refreshDevices() } }
        refreshDevices()
    }

    override fun onStop() {
        KdeConnect.getInstance().removeDeviceListChangedCallback(CALLBACK_KEY)
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SCREEN, screen)
        outState.putString(STATE_SELECTED_DEVICE, selectedDevice)
    }

    // Choosing Settings opens the settings screen, which sets the tab itself. Any other tab just
    // switches, and only the settings screen is left for the overview; for example, a device page
    // stays open when the user picks another tab.
    private fun selectTab(selected: HomeTab) {
        if (selected == HomeTab.SETTINGS) {
            showScreen(SCREEN_SETTINGS, null)
            return
        }
        tab = selected
        if (screen == SCREEN_SETTINGS) showScreen(SCREEN_OVERVIEW, null)
    }

    private fun showScreen(newScreen: Int, deviceId: String?) {
        screen = newScreen
        selectedDevice = deviceId
        // A settings screen means the settings tab, and leaving settings falls back to DEVICES;
        // other tabs stay as they are.
        if (newScreen == SCREEN_SETTINGS) tab = HomeTab.SETTINGS else if (tab == HomeTab.SETTINGS) tab = HomeTab.DEVICES
        val fragment = when (newScreen) {
            // Callers must pass a non-null id for SCREEN_DEVICE, or this throws.
            SCREEN_DEVICE -> DeviceFragment.newInstance(deviceId!!)
            SCREEN_SETTINGS -> SettingsFragment()
            else -> null
        }
        val transaction = supportFragmentManager.beginTransaction()
        if (fragment != null) {
            transaction.replace(R.id.fragmentPlaceHolder, fragment)
        } else {
            // For the overview, the current fragment is removed if there is one, leaving the place
            // holder empty.
            supportFragmentManager.findFragmentById(R.id.fragmentPlaceHolder)?.let { transaction.remove(it) }
        }
        // Applied synchronously, so the fragment is in place before updateViews runs.
        transaction.commitNow()
        updateViews()
    }

    /** The narrow home hides behind the device page; the wide one keeps its pane. */
    private fun updateViews() {
        backToOverview.isEnabled = screen != SCREEN_OVERVIEW
        val wide = findViewById<View>(R.id.sidebar_container) != null
        // Example: a narrow layout on SCREEN_DEVICE hides the home; a narrow layout on settings or
        // the overview, or any wide layout, keeps it visible.
        findViewById<View>(R.id.device_view_compose)!!.isVisible = wide || screen != SCREEN_DEVICE
        findViewById<View>(R.id.device_view)?.isVisible = screen == SCREEN_OVERVIEW
    }

    private fun refreshDevices() {
        // Sorting on the lowercased name makes the order ignore case. Each device falls into at
        // most one list, chosen by its paired and reachable flags; an unpaired device that cannot
        // be reached appears in none.
        val devices = KdeConnect.getInstance().devices.values.sortedBy { it.name.lowercase() }
        connected = devices.filter { it.isPaired && it.isReachable }.map(::toCard)
        offline = devices.filter { it.isPaired && !it.isReachable }.map(::toCard)
        unpaired = devices.filter { !it.isPaired && it.isReachable }.map(::toCard)
    }

    // connectivityType is read as link names joined by ", ", so "LanLink, BleLink" gives the wifi
    // and bluetooth icons. Unknown names are dropped, and null gives an empty list.
    private fun toCard(device: Device) = DeviceCardModel(
        device.deviceId,
        device.name,
        device.deviceType.icon,
        connectionIconsRes = device.connectivityType?.split(", ")?.mapNotNull { LINK_ICONS[it] }.orEmpty(),
    )

    private companion object {
        // Identifies this activity's device-list callback for both adding and removing it.
        const val CALLBACK_KEY = "MainActivity"
    }
}
