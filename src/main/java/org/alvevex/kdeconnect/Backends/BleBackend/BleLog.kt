/*
 * Keeps the most recent BLE debug lines in memory, each prefixed with the time it was added, for
 * reading back through dump. Every method is synchronized on the object, which also guards the
 * shared SimpleDateFormat.
 */
package org.alvevex.kdeconnect.Backends.BleBackend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory ring buffer of timestamped BLE debug messages.
 */
object BleLog {
    private const val MAX_ENTRIES = 400
    private val entries = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun add(message: String) {
        // Evicting the oldest entry before appending keeps the buffer at no more than 400 lines.
        if (entries.size >= MAX_ENTRIES) entries.removeFirst()
        entries.addLast(timeFormat.format(Date()) + "  " + message)
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    @Synchronized
    fun dump(): String {
        return if (entries.isEmpty()) {
            "(no BLE events recorded yet)"
        } else {
            entries.joinToString("\n")
        }
    }

    @Synchronized
    fun isEmpty(): Boolean = entries.isEmpty()
}
