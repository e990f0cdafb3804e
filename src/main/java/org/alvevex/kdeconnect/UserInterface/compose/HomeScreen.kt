/*
 * Draws the app's home screen with Jetpack Compose. HomeScreen picks a page from the selected
 * HomeTab: DevicesPage for DEVICES, AddDevicePage for ADD, and nothing for SETTINGS. It then lays
 * a BottomBar over that page, and the bar's taps go back out through onTabSelected. Device data
 * arrives as three caller-supplied lists of DeviceCardModel (connected, offline, unpaired); each
 * row forwards its tap through onDeviceClicked. MyDeviceInfo feeds MyDeviceCard and
 * MyDeviceDetailPage, which turn its battery, storage, Wi-Fi and CPU values into text, progress
 * fractions and warning colors. The only state kept here is the overflow menu's expanded flag, so
 * new data reaches the screen only through the caller's parameters.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garravio.zorin_connect.R
import org.alvevex.kdeconnect.Helpers.MyDeviceInfo
import kotlin.math.max

/**
 * Corner radius shared by the device rows, the unpaired rows, the hint card and the own-device
 * card, so they all look alike.
 */
private val CardShape = RoundedCornerShape(26.dp)
/**
 * Rounded shape used by StatusChip and by the Pair badge in UnpairedRow; it is internal, so code
 * outside this file can use it too.
 */
internal val ChipShape = RoundedCornerShape(14.dp)
/**
 * Rounds only the top two corners, so the bottom bar sits flat against the bottom edge of the
 * screen.
 */
private val BarShape = RoundedCornerShape(28.dp, 28.dp, 0.dp, 0.dp)

/**
 * Lists devices that are not yet paired, one UnpairedRow each. When the list is empty it shows a
 * Refresh button that calls onRefresh instead. The 110dp bottom content padding keeps the last row
 * scrollable out from under the bottom bar, which is 74dp plus the navigation inset tall.
 */
@Composable
private fun AddDevicePage(unpaired: List<DeviceCardModel>, onDeviceClicked: (DeviceCardModel) -> Unit, onRefresh: () -> Unit, embedded: Boolean) {
    // When embedded, the status bar inset is not added to the top padding
    val topPadding = if (embedded) 16.dp else WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 16.dp
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = topPadding, end = 18.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { }
        if (unpaired.isEmpty()) {
            item { }
            item {
                TextButton(onClick = onRefresh) {
                    androidx.compose.material3.Text("Refresh")
                }
            }
        } else {
            // Keys come from deviceId, and Compose requires LazyColumn keys to be unique, so two
            // unpaired entries with the same deviceId would throw at layout time.
            items(unpaired.size, key = { idx -> unpaired[idx].deviceId }) { idx ->
                UnpairedRow(unpaired[idx]) { onDeviceClicked(unpaired[idx]) }
            }
        }
    }
}

/**
 * Floating tab bar: a 62dp surface at the bottom with a 56dp circular add button that rises above
 * it. The outer Box is 74dp plus the inset tall and the surface is 62dp plus the inset, so the
 * surface starts 12dp below the Box top. The button starts 2dp from the top and spans 2dp to 58dp,
 * so its top 10dp stick out above the bar and the rest overlaps it.
 */
@Composable
private fun BottomBar(selected: HomeTab, onSelected: (HomeTab) -> Unit, modifier: Modifier = Modifier) {
    // The navigation bar inset is added to both heights and used as the row's bottom padding. The
    // bar background therefore reaches the screen edge, while the icons stay in the visible 62dp
    // above the system navigation area.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(74.dp + bottomInset),
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth().height(62.dp + bottomInset),
            shape = BarShape,
            color = HomePalette.card,
            shadowElevation = 12.dp
        ) {
            // Bottom padding of bottomInset keeps the vertically centered items inside the 62dp
            // strip rather than centered across the inset as well.
            Row(
                modifier = Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp, bottom = bottomInset),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three slots of weight 1f (Devices, the spacer, Settings) each get a third of the
                // width left after the 8dp side paddings, which puts the spacer directly under the
                // centered add button.
                BarItem(
                    R.drawable.ic_device_phone_32dp, "Devices",
                    selected == HomeTab.DEVICES, { onSelected(HomeTab.DEVICES) },
                    Modifier.weight(1f)
                )
                // Leaves room for the add button that overlaps the bar
                Spacer(Modifier.weight(1f))
                BarItem(
                    R.drawable.ic_settings_24dp, "Settings", selected == HomeTab.SETTINGS,
                    { onSelected(HomeTab.SETTINGS) }, Modifier.weight(1f)
                )
            }
        }

        // Declared after the Surface, so it draws on top of it. Tapping it selects HomeTab.ADD;
        // unlike BarItem, it looks the same whether or not ADD is the selected tab.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 2.dp)
                .size(56.dp)
                .clip(CircleShape)
                .background(HomePalette.blue)
                .clickable { onSelected(HomeTab.ADD) },
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.Text(
                "+",
                fontSize = 32.sp,
                color = HomePalette.onBlue,
                fontWeight = FontWeight.Light
            )
        }
    }
}

/**
 * Builds the devices list in a fixed order: the greeting, the own-device card, the Connected
 * header with its rows, then the Offline section. The Connected header is always shown, even with
 * a count of 0.
 */
@Composable
private fun DevicesPage(info: MyDeviceInfo?, connected: List<DeviceCardModel>, offline: List<DeviceCardModel>, onDeviceClicked: (DeviceCardModel) -> Unit, onRefresh: () -> Unit, onCustomDeviceList: () -> Unit, onTrustedNetworks: () -> Unit, embedded: Boolean) {
    // When embedded, the greeting and the own-device card are left out
    val topPadding = if (embedded) 16.dp else WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 16.dp
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = topPadding, end = 18.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (!embedded) item { Greeting(onRefresh, onCustomDeviceList, onTrustedNetworks) }
        // Needs info to be non-null as well as not embedded; with null info the list starts at the
        // Connected header after the greeting.
        if (info != null && !embedded) { item { MyDeviceCard(info) } }
        item { SectionHeader("Connected", connected.size) }
        if (connected.isEmpty()) { item { } } else {
            // Keyed by deviceId across the whole LazyColumn, so the same id must not appear in
            // both connected and offline, or Compose rejects the duplicate key.
            items(connected.size, key = { idx -> connected[idx].deviceId }) { idx ->
                DeviceRow(connected[idx], true) { onDeviceClicked(connected[idx]) }
            }
        }
        // Unlike Connected, the Offline header and its rows are emitted only when the list has
        // entries, so an empty offline list leaves no trace.
        if (!offline.isEmpty()) {
            item { SectionHeader("Offline", offline.size) }
            items(offline.size, key = { idx -> offline[idx].deviceId }) { idx ->
                DeviceRow(offline[idx], false) { onDeviceClicked(offline[idx]) }
            }
        }
    }
}

/**
 * Three-dot button that opens a dropdown of Refresh, Custom device list and Trusted networks. The
 * expanded flag is remembered across recompositions. Each item closes the menu before calling its
 * callback, and tapping outside only closes it.
 */
@Composable
fun GreetingOverflowMenu(onRefresh: () -> Unit, onCustomDeviceList: () -> Unit, onTrustedNetworks: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Refresh") },
                onClick = {
                    expanded = false
                    onRefresh()
                }
            )
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Custom device list") },
                onClick = {
                    expanded = false
                    onCustomDeviceList()
                }
            )
            DropdownMenuItem(
                text = { androidx.compose.material3.Text("Trusted networks") },
                onClick = {
                    expanded = false
                    onTrustedNetworks()
                }
            )
        }
    }
}

/**
 * Header row at the top of the devices page. The text column takes all remaining width through
 * weight 1f, which pushes the overflow menu to the right end.
 */
@Composable
internal fun Greeting(onRefresh: () -> Unit, onCustomDeviceList: () -> Unit, onTrustedNetworks: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(modifier = Modifier.weight(1f)) {
            androidx.compose.material3.Text(
                "Welcome back",
                fontSize = 13.sp,
                color = HomePalette.textSecondary
            )
            androidx.compose.material3.Text(
                "HConnect",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = HomePalette.textPrimary
            )
        }

        GreetingOverflowMenu(onRefresh, onCustomDeviceList, onTrustedNetworks)
    }
}

/**
 * One-line section title followed by its item count in smaller secondary text; for example
 * "Connected" with 3 draws as "Connected  3" with an 8dp gap.
 */
@Composable
internal fun SectionHeader(title: String, count: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        androidx.compose.material3.Text(
            title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = HomePalette.textPrimary
        )
        Spacer(Modifier.width(8.dp))
        androidx.compose.material3.Text(
            count.toString(),
            fontSize = 12.sp,
            color = HomePalette.textSecondary
        )
    }
}

/**
 * Small two-line tile: a faint label over a one-line value that is cut with an ellipsis when too
 * long. The colors are chosen by priority: warning wins over active, so warning=true draws warn
 * colors even when active is true; active alone draws blue; otherwise it is neutral.
 */
@Composable
private fun StatusChip(label: String, value: String, active: Boolean, warning: Boolean = false, modifier: Modifier = Modifier) {
    val chipBackground = if (warning) HomePalette.warnSoft else if (active) HomePalette.blueSoft else HomePalette.track
    val chipForeground = if (warning) HomePalette.warn else if (active) HomePalette.blue else HomePalette.textSecondary
    Column(
        modifier = modifier.clip(ChipShape).background(chipBackground).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.material3.Text(
            label,
            fontSize = 10.sp,
            color = chipForeground.copy(alpha = 0.75f)
        )
        androidx.compose.material3.Text(
            value,
            fontSize = 13.sp,
            color = chipForeground,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Card for a paired device. The online flag picks the icon tile colors, the fallback status text
 * and whether connection icons are drawn. The whole card is clickable through onClick.
 */
@Composable
internal fun DeviceRow(model: DeviceCardModel, online: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = HomePalette.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(11.dp))
                    .background(if (online) HomePalette.blueSoft else HomePalette.track),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(model.iconRes), contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (online) HomePalette.blue else HomePalette.textSecondary
                )
            }

            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                androidx.compose.material3.Text(
                    model.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = HomePalette.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                androidx.compose.material3.Text(
                    model.protocolNotice ?: if (online) "Connected" else "Offline",
                    fontSize = 12.sp,
                    color = HomePalette.textSecondary
                )
            }

            // Connection icons appear only for online devices and are drawn in list order.
            if (online) {
                model.connectionIconsRes.forEachIndexed { idx, icon ->
                    Icon(
                        painter = painterResource(icon), contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = HomePalette.textSecondary
                    )
                    // Spacers go only between icons, never after the last; three icons get two 8dp
                    // gaps, and a single icon gets none.
                    if (idx != model.connectionIconsRes.lastIndex) {
                        Spacer(
                            Modifier.width(
                                8.dp
                            )
                        )
                    }

                }
            }
        }

    }
}

/**
 * Plain card showing one line of secondary text with 20dp padding, using the same shape and flat
 * style as the device rows.
 */
@Composable
internal fun EmptyHint(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = HomePalette.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        androidx.compose.material3.Text(
            text,
            modifier = Modifier.padding(20.dp),
            fontSize = 13.sp,
            color = HomePalette.textSecondary
        )
    }
}

/**
 * Summary card for the phone itself. It has a header with the name, model and Android version, and
 * a battery reading when one is known. Below that come a storage line and progress bar, then three
 * equal-width StatusChips for Wi-Fi, Bluetooth and CPU.
 */
@Composable
internal fun MyDeviceCard(info: MyDeviceInfo) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = HomePalette.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Box(
                    modifier = Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                        .background(Brush.linearGradient(listOf(HomePalette.blue, HomePalette.blue))), contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_device_phone_32dp), contentDescription = null,
                        modifier = Modifier.size(24.dp), tint = HomePalette.onBlue
                    )
                }

                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    androidx.compose.material3.Text(
                        "My Device",
                        fontSize = 12.sp,
                        color = HomePalette.textSecondary
                    )
                    androidx.compose.material3.Text(
                        info.name, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, color = HomePalette.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    androidx.compose.material3.Text(
                        info.model + " · " + info.androidVersion,
                        fontSize = 11.sp, color = HomePalette.textSecondary, overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                }
                // The battery text appears only when batteryLevel is non-null. For example, 57
                // while charging becomes "57% ⚡", and 57 while not charging becomes "57%".
                info.batteryLevel?.let { level ->
                    val batteryText = "$level%" + if (info.batteryCharging) " ⚡" else ""
                    androidx.compose.material3.Text(batteryText, fontSize = 13.sp, color = HomePalette.textPrimary, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                androidx.compose.material3.Text("Storage", modifier = Modifier.weight(1f), fontSize = 11.sp, color = HomePalette.textSecondary)
                // Used and total storage are formatted separately by MyDeviceInfo.formatBytes and
                // joined with " of ".
                androidx.compose.material3.Text(
                    MyDeviceInfo.formatBytes(info.storageUsedBytes) + " of " + MyDeviceInfo.formatBytes(info.storageTotalBytes),
                    fontSize = 11.sp, color = HomePalette.textSecondary
                )
            }
            Spacer(Modifier.height(6.dp))
            // The lambda form reads storageUsedFraction when the indicator draws; the value is
            // used as given, not clamped here.
            LinearProgressIndicator(
                progress = { info.storageUsedFraction }, modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)),
                color = HomePalette.blue, trackColor = HomePalette.track
            )
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Wi-Fi value: when connected, it shows the SSID, or "On" when the SSID is null;
                // when not connected, it shows "Off". The chip is active exactly when Wi-Fi is
                // connected and never uses the warning colors.
                StatusChip(
                    "Wi-Fi", if (info.wifiConnected) info.wifiSsid ?: "On" else "Off", info.wifiConnected, false, Modifier
                        .weight(
                            1f
                        )
                )
                StatusChip(
                    "Bluetooth", if (info.bluetoothOn) "On" else "Off", info.bluetoothOn, false, Modifier.weight(
                        1f
                    )
                )
                // CPU chip: a null temperature shows "—" and is neither active nor warning, so it
                // stays neutral. Below 60 it is active (blue), and at 60 or above it is a warning.
                // The test uses the unrounded value while the text rounds to whole degrees, so
                // 59.7 shows "60°C" yet stays blue.
                StatusChip("CPU", info.cpuTemp?.let { "%.0f°C".format(it) } ?: "—", info.cpuTemp != null && (info.cpuTemp ?: 0f) < 60f, info.cpuTemp != null && (info.cpuTemp ?: 0f) >= 60f, Modifier.weight(1f))
            }
        }

    }
}

/**
 * Card for a device that can be paired. Its icon tile is always neutral, and its status falls back
 * to "Tap to pair". The trailing Pair badge has no click handler of its own, so a tap on it is
 * handled by the card's clickable.
 */
@Composable
internal fun UnpairedRow(model: DeviceCardModel, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = HomePalette.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(11.dp))
                    .background(HomePalette.track), contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(model.iconRes), contentDescription = null,
                    modifier = Modifier.size(24.dp), tint = HomePalette.textSecondary
                )
            }

            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                androidx.compose.material3.Text(
                    model.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = HomePalette.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                androidx.compose.material3.Text(
                    model.protocolNotice ?: "Tap to pair",
                    fontSize = 12.sp,
                    color = HomePalette.textSecondary
                )
            }
            Box(
                modifier = Modifier.clip(ChipShape).background(HomePalette.blue).padding(horizontal = 14.dp, vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                androidx.compose.material3.Text(
                    "Pair",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = HomePalette.onBlue
                )
            }

        }

    }
}

/**
 * Entry point for the home screen. The selected tab decides the page and the background: SETTINGS
 * gets a transparent background and no page content, so whatever lies behind this composable shows
 * through. The other tabs use the canvas color. embedded defaults to false and is passed through
 * unchanged to both pages.
 */
@Composable
fun HomeScreen(selectedTab: HomeTab, onTabSelected: (HomeTab) -> Unit, info: MyDeviceInfo?, connected: List<DeviceCardModel>, offline: List<DeviceCardModel>, unpaired: List<DeviceCardModel>, onDeviceClicked: (DeviceCardModel) -> Unit, onRefresh: () -> Unit, onCustomDeviceList: () -> Unit, onTrustedNetworks: () -> Unit, embedded: Boolean = false) {
    val backgroundColor = if (selectedTab == HomeTab.SETTINGS) Color.Transparent else HomePalette.canvas
    Box(modifier = Modifier.fillMaxSize().background(backgroundColor), contentAlignment = Alignment.TopStart) {
        when (selectedTab) {
            HomeTab.DEVICES -> DevicesPage(info, connected, offline, onDeviceClicked, onRefresh, onCustomDeviceList, onTrustedNetworks, embedded)
            HomeTab.ADD -> AddDevicePage(unpaired, onDeviceClicked, onRefresh, embedded)
            HomeTab.SETTINGS -> { }
        }
        // Placed after the page inside the Box, so the bar draws over the bottom of the scrolling
        // list, which is why the pages pad their bottoms by 110dp.
        BottomBar(selectedTab, onTabSelected, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Full-size detail view of the phone's own status. With null info it draws an empty canvas-colored
 * box and returns early. Otherwise it shows a header, then a row of four stat cells, each with a
 * label, a value and a thin progress bar.
 */
@Composable
fun MyDeviceDetailPage(info: MyDeviceInfo?) {
    if (info == null) {
        Box(Modifier.fillMaxSize().background(HomePalette.canvas))
        return
    }
    val palette = HomePalette
    Column(modifier = Modifier.fillMaxSize().padding(34.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.size(54.dp).clip(RoundedCornerShape(14.dp))
                    .background(palette.blueSoft), contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_device_tablet_32dp),
                    contentDescription = null, modifier = Modifier.size(26.dp), tint = palette.blue
                )
            }

            Spacer(Modifier.width(18.dp))
            Column(modifier = Modifier.padding(top = 2.dp)) {
                androidx.compose.material3.Text("My Device", fontSize = 12.sp, color = palette.textSecondary)
                androidx.compose.material3.Text(
                    info.name, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                    color = palette.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                Spacer(Modifier.height(6.dp))
                androidx.compose.material3.Text(
                    info.model + " · " + info.androidVersion,
                    fontSize = 12.sp, color = palette.textSecondary
                )
            }

        }

        Spacer(Modifier.height(28.dp))

        // The battery text matches MyDeviceCard, but a missing level shows "—" instead of being
        // left out.
        val battery = info.batteryLevel?.let { "$it%" + if (info.batteryCharging) " ⚡" else "" } ?: "—"
        // Level divided by 100 gives the bar fraction: 57 gives 0.57, and null gives 0.
        val batteryFrac = (info.batteryLevel ?: 0) / 100f
        // A null level is treated as 100 here, so an unknown battery never gets the warning color.
        // The warning applies at 20 or below: 20 warns, and 21 uses the fixed color literal.
        val batteryColor = if ((info.batteryLevel ?: 100) <= 20) palette.warn else Color(0xFF43C583)
        // Free space is total minus used, floored at 0, so a used value larger than the total
        // shows 0 rather than a negative size.
        val free = max(info.storageTotalBytes - info.storageUsedBytes, 0L)
        val network = if (info.wifiConnected) info.wifiSsid ?: "On" else "Off"
        // Wi-Fi has no measured level, so its bar is either full or empty.
        val networkFrac = if (info.wifiConnected) 1f else 0f
        val cpu = info.cpuTemp?.let { "%.0f°C".format(it) } ?: "—"
        // CPU temperature is scaled against 90 and clamped to 0..1: 45°C gives 0.5, 100°C gives 1,
        // and null gives 0.
        val cpuFrac = ((info.cpuTemp ?: 0f) / 90f).coerceIn(0f, 1f)
        // Same 60-degree warning threshold as the CPU chip; the null check keeps an unknown
        // temperature blue.
        val cpuColor = if ((info.cpuTemp ?: 0f) >= 60f && info.cpuTemp != null) palette.warn else palette.blue

        // Order here is the left-to-right order of the cells. The storage cell's bar takes
        // storageUsedFraction directly from info.
        val stats = listOf(
            StatCell("BATTERY", battery, batteryFrac, batteryColor),
            StatCell("FREE STORAGE", MyDeviceInfo.formatBytes(free), info.storageUsedFraction, palette.blue),
            StatCell("WI-FI", network, networkFrac, palette.blue),
            StatCell("CPU", cpu, cpuFrac, cpuColor)
        )
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(palette.track),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // Every cell after the first is preceded by a 1dp by 88dp box. The four cells share
            // the remaining width equally through weight 1f.
            stats.forEachIndexed { idx, cell ->
                if (idx > 0) Box(Modifier.width(1.dp).height(88.dp).background(palette.track))
                Column(
                    modifier = Modifier.weight(1f).background(palette.card).padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 15.dp)
                ) {
                    androidx.compose.material3.Text(
                        cell.label, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.1.sp, color = palette.textSecondary
                    )
                    Spacer(Modifier.height(10.dp))
                    androidx.compose.material3.Text(
                        cell.value, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = palette.textPrimary, overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    Spacer(Modifier.height(11.dp))
                    LinearProgressIndicator(
                        progress = { cell.fraction }, modifier = Modifier.fillMaxWidth().height(3.dp)
                            .clip(RoundedCornerShape(2.dp)), color = cell.color, trackColor = palette.track
                    )
                }
            }
        }
        Spacer(Modifier.height(26.dp))
        androidx.compose.material3.Text(
            "Select a device on the left to see what you can do with it.",
            fontSize = 12.sp, color = HomePalette.textSecondary
        )
    }
}

/**
 * One tab in the bottom bar, an icon above a label. Selection turns both blue and makes the label
 * bold. The label also serves as the icon's content description. Clipping comes before clickable
 * so the touch ripple keeps the rounded 18dp shape.
 */
@Composable
private fun BarItem(icon: Int, label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tint = if (selected) HomePalette.blue else HomePalette.textSecondary
    Column(
        modifier = modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(icon), contentDescription = label,
            modifier = Modifier.size(21.dp), tint = tint
        )
        Spacer(Modifier.height(3.dp))
        androidx.compose.material3.Text(
            label, fontSize = 10.sp, color = tint,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
