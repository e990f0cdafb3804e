/*
 * Keeps the latest 400 messages in memory, each prefixed with the wall-clock time. add is
 * synchronized because every caller shares the one deque and the one SimpleDateFormat.
 */
package org.alvevex.kdeconnect.Plugins.AudioSharingPlugin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory ring buffer of timestamped casting events, kept like BleLog.
 */
object CastLog {
    private const val MAX_ENTRIES = 400
    private val entries = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun add(message: String) {
        // At the cap the oldest entry is dropped first, so the size stays at 400.
        if (entries.size >= MAX_ENTRIES) entries.removeFirst()
        entries.addLast(timeFormat.format(Date()) + "  " + message)
    }
}
