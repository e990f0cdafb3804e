/*
 * Creates the app's high-priority notification channel and posts notifications, logging a posting
 * failure instead of throwing it.
 */
package org.alvevex.kdeconnect.Helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.garravio.zorin_connect.R

object NotificationHelper {

    object Channels {
        /**
         * Must match the id that initializeChannels registers.
         */
        const val HIGHPRIORITY = "highpriority"
    }

    @JvmStatic
    fun notifyCompat(notificationManager: NotificationManager?, notificationId: Int, notification: Notification) {
        // Some systems throw when posting (for example without the notification permission).
        try {
            // A null manager posts nothing and raises no error.
            notificationManager?.notify(notificationId, notification)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Could not post notification $notificationId", e)
        }
    }

    @JvmStatic
    fun initializeChannels(context: Context) {
        // Channels exist only from API 26; older versions ignore channel ids.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                Channels.HIGHPRIORITY,
                context.getString(R.string.notification_channel_high_priority),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )
    }
}
