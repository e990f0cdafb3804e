package org.alvevex.kdeconnect.Plugins.HotspotPlugin

import android.content.Context
import com.garravio.zorin_connect.R
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Runs in the privileged (shell uid) process that Shizuku starts, and drives the hotspot through
 * the platform's shell commands. Every call answers with JSON; failures go into it, never thrown.
 */
class HotspotUserService(context: Context?) : IHotspotUserService.Stub() {

    constructor() : this(null)

    private val packageName = context?.packageName ?: R::class.java.name.substringBeforeLast('.')

    override fun destroy() {
        System.exit(0)
    }

    override fun setHotspotEnabled(enable: Boolean): String {
        val (code, out) = if (enable) {
            run("cmd", "wifi", "start-softap", ssid, "wpa2", password)
        } else {
            run("cmd", "wifi", "stop-softap")
        }
        return if (code == 0) state(enable, null, out) else state(false, "hotspot command failed ($code): $out", out)
    }

    override fun getHotspotState(): String {
        val (code, out) = run("dumpsys", "wifi")
        if (code != 0) return state(false, "dumpsys wifi failed ($code)", out)
        val enabled = AP_UP.containsMatchIn(out)
        return state(enabled, null, out.lineSequence().filter { AP_UP.containsMatchIn(it) }.joinToString("\n"))
    }

    override fun grantSelfPermission(permission: String): String {
        val (code, out) = run("pm", "grant", packageName, permission)
        return JSONObject().put("granted", code == 0).put("error", if (code == 0) "" else out).toString()
    }

    override fun grantSensitiveNotifications(): String {
        val (code, out) = run("appops", "set", packageName, "RECEIVE_SENSITIVE_NOTIFICATIONS", "allow")
        return JSONObject().put("granted", code == 0).put("output", out).toString()
    }

    private fun state(enabled: Boolean, error: String?, diagnostics: String): String = JSONObject()
        .put("enabled", enabled)
        .put("ssid", if (enabled) ssid else "")
        .put("password", if (enabled) password else "")
        .put("error", error ?: "")
        .put("diagnostics", diagnostics)
        .toString()

    /** Runs a command; returns its exit code (-1 when it could not run) and its combined output. */
    private fun run(vararg command: String): Pair<Int, String> = try {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        process.waitFor() to out.trim()
    } catch (e: Exception) {
        -1 to e.toString()
    }

    companion object {
        // Lines of `dumpsys wifi` that show a soft AP running.
        private val AP_UP = Regex("""mIfaceIsUp:\s*true|Wi-?Fi AP state:?\s*ENABLED""", RegexOption.IGNORE_CASE)

        // Network name and passphrase used while this service process lives.
        private val ssid = "Hotspot_" + (1000 + SecureRandom().nextInt(9000))
        private val password = (1..12).map { "abcdefghjkmnpqrstuvwxyz23456789"[SecureRandom().nextInt(31)] }
            .joinToString("")
    }
}
