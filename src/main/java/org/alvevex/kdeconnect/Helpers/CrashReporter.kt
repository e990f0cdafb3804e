package org.alvevex.kdeconnect.Helpers

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Catches crashes of THIS app (uncaught exceptions) and saves their stack in a file.
 *
 * No local database and without third party libraries.
 */
object CrashReporter {

    private const val FILE_NAME = "last_crash.txt"
    private const val TAG = "CrashReporter"

    /**
     * Installs the crash handler.
     * The previous handler is kept (if there is one) and called after recording the crash.
     */
    @JvmStatic
    fun install(context: Context) {
        // Captured before installing the new handler, so the chain still reaches whatever handler
        // was set earlier.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val appContext = context.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                // use closes the PrintWriter, which flushes the full trace into sw before it is
                // read below.
                PrintWriter(sw).use { throwable.printStackTrace(it) }
                val report = buildString {
                    append("HConnect d8e2c9f")
                        .append(" on Android ").append(Build.VERSION.RELEASE)
                        .append(" (").append(Build.MODEL).append(")\n")
                    append("thread: ").append(thread.name).append("\n\n")
                    append(sw.toString())
                }
                // writeText overwrites the file, so only the most recent crash is kept.
                File(appContext.filesDir, FILE_NAME).writeText(report)
            } catch (t: Throwable) {
                Log.e(TAG, "Could not save the crash report", t)
            }
            // This runs whether saving succeeded or not. With no previous handler, the exception
            // goes no further than this one.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Returns the last recorded crash, or null if there is none. */
    @JvmStatic
    fun lastReport(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        if (!file.exists()) return null
        // A read failure returns null, the same as having no report.
        return runCatching { file.readText() }.getOrNull()
    }

    /** Deletes the last recorded crash, if any. */
    @JvmStatic
    fun clear(context: Context) {
        runCatching { File(context.applicationContext.filesDir, FILE_NAME).delete() }
    }
}
