/*
 * Posts a single notification for a new post, using the post's title and its digest with HTML
 * rendered. Tapping the notification opens MainActivity and dismisses it.
 */
package com.example.dawnweibo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat

/**
 * Notifies of a new post; a tap opens MainActivity.
 */
object NotificationUtils {
    private const val CHANNEL_ID = "new_content"
    /**
     * The ID is fixed, so each new post replaces the previous notification instead of adding
     * another.
     */
    private const val NOTIFICATION_ID = 102

    fun showNewContent(context: Context, post: PostItem) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating the same channel ID again does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "New posts", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Request code 0 with the same Intent yields the same PendingIntent each time.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val intent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(post.title)
            .setContentText(HtmlCompat.fromHtml(post.digest.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // notify runs on every call and does not check whether notifications are permitted.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
