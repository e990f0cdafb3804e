package org.alvevex.kdeconnect.Helpers

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import kotlin.ranges.coerceIn

/**
 * Snapshot of local device information (system stats).
 *
 * Collected live from Android APIs. What cannot be read is left empty with safe
 * values: null cpuTemp, null batteryLevel, false/null connections.
 * UsedBytes/TotalBytes are ALWAYS 0 on error.
 */
data class MyDeviceInfo(
    val name: String,            // device name
    val model: String,           // "<manufacturer> <model>"
    val androidVersion: String,
    val cpuTemp: Float?,         // °C real from thermal zones, or null if we can't detect it
    val storageUsedBytes: Long,  // 0 on error (don't break UI)
    val storageTotalBytes: Long, // 0 on error
    val wifiConnected: Boolean,
    val wifiSsid: String?,       // SSID without quotes or null
    val bluetoothOn: Boolean,
    val batteryLevel: Int?,      // 0..100 or null
    val batteryCharging: Boolean,
) {
    /** Fraction of used storage (0..1). */
    val storageUsedFraction: Float
        get() {
            // 0 on error (storageTotal = 0): avoids dividing by zero.
            if (storageTotalBytes <= 0L) return 0f
            // Example: 48e9 used of 64e9 total gives 0.75. coerceIn keeps the result at 1 even if
            // used ever exceeds total.
            return (storageUsedBytes.toFloat() / storageTotalBytes.toFloat()).coerceIn(0f, 1f)
        }

    companion object {

        /**
         * Reads sysfs files and several system services on the calling thread.
         */
        fun collect(context: Context): MyDeviceInfo {
            val name = DeviceHelper.getDeviceName(context)
            // Only the first character changes, so "samsung" becomes "Samsung" and the rest is
            // kept as is.
            val manufacturer = Build.MANUFACTURER.replaceFirstChar { c ->
                c.uppercase()
            }
            val model = "$manufacturer ${Build.MODEL}"
            val androidVersion = "Android ${Build.VERSION.RELEASE}"

            // Every reader below returns its fallback value rather than throwing.
            return MyDeviceInfo(
                name = name,
                model = model,
                androidVersion = androidVersion,
                cpuTemp = readCpuTemp(),
                storageUsedBytes = storageUsed(),
                storageTotalBytes = storageTotal(),
                wifiConnected = isWifiConnected(context),
                wifiSsid = wifiSsid(context),
                bluetoothOn = isBluetoothOn(context),
                batteryLevel = batteryLevel(context),
                batteryCharging = isCharging(context),
            )
        }

        // --- CPU temp ---------------------------------------------------------

        /**
         * PICK BEST, never the first useful one.
         *
         * Reads /sys/class/thermal/thermal_zone<i>/temp (milli-degrees or tenths -> °C,
         * readings outside 1..150 °C discarded) and looks for 'cpu','soc','tsens','ap_therm',
         * 'mtktscpu','big','little' in the zone type; if none matches it falls back to the highest.
         */
        private fun readCpuTemp(): Float? {
            val readings = ArrayList<Pair<String, Float>>()
            // Zones 0..39 are probed. Missing indices are skipped rather than ending the scan.
            for (i in 0 until 40) {
                val dir = File("/sys/class/thermal/thermal_zone$i")
                if (!dir.exists()) continue
                val raw = runCatching { File(dir, "temp").readText().trim() }.getOrNull()
                    ?: continue
                var value = raw.toFloatOrNull() ?: continue
                // Examples: 45000 becomes 45.0 (milli-degrees), 450 becomes 45.0 (tenths), and 45
                // is kept as °C. A raw 180 is kept as is and then rejected by the range check.
                if (value > 1000f) value /= 1000f
                else if (value > 200f) value /= 10f
                // Drops zero, negative and implausible readings.
                if (value < 1f || value > 150f) continue
                val type =
                    runCatching { File(dir, "type").readText().trim().lowercase() }.getOrDefault("")
                readings += type to value
            }
            if (readings.isEmpty()) return null

            val priority = listOf("cpu", "soc", "tsens", "ap_therm", "mtktscpu", "big", "little")
            // Matching is by substring and in zone-index order. The first zone whose type contains
            // any keyword wins, even if a later zone matches an earlier keyword in the list.
            readings.firstOrNull { entry -> priority.any { entry.first.contains(it) } }
                ?.let { return it.second }
            // If no type matches, the hottest valid zone is used.
            return readings.maxByOrNull { it.second }?.second
        }

        // --- Storage ----------------------------------------------------------

        /** Total internal storage (/data). 0 on error. */
        private fun storageTotal(): Long = runCatching {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Example: 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
            stat.blockCountLong * stat.blockSizeLong
        }.getOrDefault(0L)

        /** Used internal storage (/data). 0 on error. */
        private fun storageUsed(): Long = runCatching {
            // Used means all blocks minus those available to apps, so reserved blocks count as
            // used.
            val stat = StatFs(Environment.getDataDirectory().path)
            (stat.blockCountLong - stat.availableBlocksLong) * stat.blockSizeLong
        }.getOrDefault(0L)

        // --- Connections ------------------------------------------------------

        /** True if there's an active Wi-Fi network. Avoids deprecated WifiInfo.
         *  (the SSID requires ACCESS_FINE_LOCATION, hence [wifiSsid]). */
        private fun isWifiConnected(context: Context): Boolean = runCatching {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or no capabilities for it, gives false.
            val caps: NetworkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                ?: return@runCatching false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }.getOrDefault(false)

        /**
         * SSID of the current Wi-Fi network or null. NEEDS ACCESS_FINE_LOCATION
         * at runtime to return the real name;
         * without permission it returns null/"<unknown ssid>" and we return null.
         */
        @SuppressLint("MissingPermission")
        private fun wifiSsid(context: Context): String? = runCatching {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val info: WifiInfo = wm.connectionInfo ?: return@runCatching null
            // trim('"') strips any run of quotes from both ends only. Inner quotes stay.
            val raw = info.ssid ?: return@runCatching null
            // WifiInfo.getSsid() returns the SSID WITH quotes: strip them.
            val clean = raw.trim('"')
            when {
                clean.isBlank() -> null
                // Also catches the "<unknown ssid>" placeholder.
                clean.contains("unknown", ignoreCase = true) -> null
                // When disconnected, some OEMs return MAC or an empty one
                clean == "02:00:00:00:00:00" -> null
                else -> clean
            }
        }.getOrNull()

        /** True if Bluetooth is enabled. */
        private fun isBluetoothOn(context: Context): Boolean = runCatching {
            // as? yields null when the service is absent, which gives false instead of an
            // exception.
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            bm?.adapter?.isEnabled == true
        }.getOrDefault(false)

        // --- Battery ----------------------------------------------------------

        /** Battery level 0..100 or null if it can't be read. */
        private fun batteryLevel(context: Context): Int? = runCatching {
            val bm = context.getSystemService(Context.BATTERY_SERVICE)
                    as BatteryManager
            val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            // Values outside 0..100 become null, the same as a read failure.
            level.takeIf { it in 0..100 }
        }.getOrNull()

        /** True if the device is charging. */
        private fun isCharging(context: Context): Boolean = runCatching {
            val bm = context.getSystemService(Context.BATTERY_SERVICE)
                    as BatteryManager
            bm.isCharging
        }.getOrDefault(false)

        // --- Format -----------------------------------------------------------

        /** Bytes -> "X MB"/"X GB" without decimals. */
        fun formatBytes(bytes: Long): String {
            // Uses 1024-based units. Example: 1.4 × 1024³ bytes gives "1 GB", and 900 × 1024²
            // gives "900 MB". Formatting follows the default locale.
            val mb = bytes / 1024.0 / 1024.0
            val gb = mb / 1024.0
            return if (gb >= 1) "%.0f GB".format(gb) else "%.0f MB".format(mb)
        }
    }
}
