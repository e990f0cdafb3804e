/*
 * Drives hotspot changes and permission grants through a Shizuku user service, a separate
 * privileged process reached over a binder. Each public operation first checks that Shizuku
 * answers and that this app holds its permission. It then binds the service through bindBlocking,
 * makes one remote call and turns the JSON string that comes back into a HotspotState or an error
 * message. The bound service and the last diagnostics text live in the companion object, so all
 * controller instances share one binding and one diagnostics value.
 */
package org.alvevex.kdeconnect.Plugins.HotspotPlugin

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log
import com.garravio.zorin_connect.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import rikka.shizuku.Shizuku

/**
 * Operates the device hotspot through a Shizuku user service.
 */
class HotspotController(private val context: Context) {

    /**
     * Any exception from the ping becomes false, so callers can treat this as a plain yes or no
     * check.
     */
    fun isShizukuAvailable(): Boolean = runCatching { Shizuku.pingBinder() }.getOrElse { false }

    /**
     * Shizuku servers older than v11 count as lacking permission, and any exception also yields
     * false.
     */
    fun hasShizukuPermission(): Boolean = runCatching {
        isShizukuAvailable() && !Shizuku.isPreV11() &&
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
    }.getOrElse { false }

    fun requestShizukuPermission(requestCode: Int) {
        runCatching {
            // Asks only when permission is not already granted; the user's answer is not awaited,
            // so hasShizukuPermission has to be checked again later.
            if (!Shizuku.isPreV11() && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Shizuku.requestPermission(requestCode)
            }
        }.onFailure { Log.e(TAG, "requestPermission failed", it) }
    }

    /**
     * Both wrappers pass a single remote call through withService, which handles availability,
     * permission and binding before it parses the reply.
     */
    fun setEnabled(enable: Boolean): HotspotState = withService { it.setHotspotEnabled(enable) }

    fun getState(): HotspotState = withService { it.getHotspotState() }

    /** Grant a permission to this app via Shizuku. Returns null on success, or a message on failure. */
    fun grantSelfPermission(permission: String): String? {
        if (!isShizukuAvailable()) return context.getString(R.string.hotspot_shizuku_unavailable)
        if (!hasShizukuPermission()) return context.getString(R.string.hotspot_shizuku_no_permission)
        val svc = bindBlocking() ?: return context.getString(R.string.hotspot_service_failed)
        return runCatching {
            val obj = JSONObject(svc.grantSelfPermission(permission))
            // A true "granted" maps to null; otherwise the reply's "error" text is returned, or
            // "grant failed" when that text is missing or empty.
            if (obj.optBoolean("granted")) null else obj.optString("error").ifEmpty { "grant failed" }
        }.getOrElse {
            Log.e(TAG, "grantSelfPermission failed", it)
            // An unparsable reply or a remote exception ends here and returns the exception's
            // message.
            it.message ?: "grant failed"
        }
    }

    /**
     * Ask the Shizuku service to enable sensitive notification access.
     * Returns null on success, or a message on failure.
     */
    fun grantSensitiveNotifications(): String? {
        if (!isShizukuAvailable()) return context.getString(R.string.hotspot_shizuku_unavailable)
        if (!hasShizukuPermission()) return context.getString(R.string.hotspot_shizuku_no_permission)
        val svc = bindBlocking() ?: return context.getString(R.string.hotspot_service_failed)
        return runCatching {
            val obj = JSONObject(svc.grantSensitiveNotifications())
            // The failure text comes from the "output" field, and blank output also falls back to
            // "grant failed".
            if (obj.optBoolean("granted")) null else obj.optString("output").ifBlank { "grant failed" }
        }.getOrElse {
            Log.e(TAG, "grantSensitiveNotifications failed", it)
            it.message ?: "grant failed"
        }
    }

    /**
     * Runs one remote call that returns JSON and converts the result. Each failing step becomes a
     * HotspotState that carries only an error: Shizuku unreachable, permission missing, binding
     * failed, or the call or parse threw.
     */
    private fun withService(block: (IHotspotUserService) -> String): HotspotState {
        if (!isShizukuAvailable()) {
            return HotspotState(error = context.getString(R.string.hotspot_shizuku_unavailable))
        }
        if (!hasShizukuPermission()) {
            return HotspotState(error = context.getString(R.string.hotspot_shizuku_no_permission))
        }
        val svc = bindBlocking() ?: return HotspotState(error = context.getString(R.string.hotspot_service_failed))
        return runCatching {
            val json = block(svc)
            parse(json)
        }.getOrElse {
            Log.e(TAG, "privileged call failed", it)
            HotspotState(error = it.message)
        }
    }

    /** Bind (or reuse) the Shizuku user service, blocking until the remote binder is ready. */
    private fun bindBlocking(): IHotspotUserService? {
        // A cached service is reused only if its binder still answers a ping; a binder that does
        // not answer falls through to a fresh bind.
        cachedService?.let { svc ->
            if (runCatching { svc.asBinder().pingBinder() }.getOrElse { false }) return svc
        }

        // Counted down once the connection callback runs, so the calling thread blocks until the
        // binder is stored or the wait times out.
        val latch = CountDownLatch(1)
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
                // Stores the proxy only if the binder answers right away; a null or unresponsive
                // binder stores null.
                cachedService = binder?.let {
                    if (it.pingBinder()) IHotspotUserService.Stub.asInterface(it) else null
                }
                latch.countDown()
            }

            override fun onServiceDisconnected(name: ComponentName) {
                // Clearing the cache makes the next call bind again instead of reusing a
                // disconnected proxy.
                cachedService = null
            }
        }
        connection = conn

        // Names HotspotUserService in this app's package, which Shizuku runs in its own process
        // with the "hotspot" suffix and SERVICE_VERSION.
        val args = Shizuku.UserServiceArgs(
            ComponentName(context.packageName, HotspotUserService::class.java.name),
        )
            .daemon(false)
            .processNameSuffix("hotspot")
            .debuggable(false)
            .version(SERVICE_VERSION)

        return runCatching {
            Shizuku.bindUserService(args, conn)
            // Wait up to 15 seconds for the service to connect.
            latch.await(15, TimeUnit.SECONDS)
            // The await result is ignored; the outcome is read from cachedService, which the
            // connection callback sets before it counts down.
            cachedService
        }.getOrElse {
            Log.e(TAG, "bindUserService failed", it)
            null
        }
    }

    /**
     * Absent or blank string fields become null, because optString returns an empty string for
     * missing keys. Diagnostics and error both update lastDiagnostics, error last, so
     * {"diagnostics":"a","error":"b"} leaves lastDiagnostics as "b" and returns a state with error
     * "b".
     */
    private fun parse(json: String): HotspotState {
        val obj = JSONObject(json)
        obj.optString("diagnostics").takeIf { it.isNotBlank() }?.let { lastDiagnostics = it }
        val error = obj.optString("error").takeIf { it.isNotBlank() }?.also { lastDiagnostics = it }
        return HotspotState(
            enabled = obj.optBoolean("enabled", false),
            ssid = obj.optString("ssid").takeIf { it.isNotBlank() },
            password = obj.optString("password").takeIf { it.isNotBlank() },
            error = error,
        )
    }

    companion object {
        private const val TAG = "HotspotController"
        // Version of the Shizuku user service.
        private const val SERVICE_VERSION = 4

        /** Last diagnostics or error text reported by the service. */
        @JvmStatic
        @Volatile
        var lastDiagnostics: String? = null

        /**
         * Shared by every controller instance; written by the connection callbacks and read by
         * bindBlocking.
         */
        private var cachedService: IHotspotUserService? = null

        private var connection: ServiceConnection? = null
    }
}
