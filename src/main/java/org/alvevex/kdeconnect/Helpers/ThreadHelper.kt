package org.alvevex.kdeconnect.Helpers

import java.util.concurrent.Executors

object ThreadHelper {
    private val executor = Executors.newCachedThreadPool()

    /** Runs [command] on a pooled background thread. */
    @JvmStatic
    fun execute(command: Runnable) = executor.execute(command)
}
