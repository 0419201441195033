// Stand-in for the Klaviyo SDK's push notification (not served): posts an Android notification from
// the push's title and body; opening it launches the app with the push's data.
package com.klaviyo.pushFcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.RemoteMessage

class KlaviyoNotification(private val message: RemoteMessage) {
    companion object {
        const val CHANNEL_ID = "klaviyo_push"
    }

    fun displayNotification(context: Context) {
        val data = message.data
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val id = (message.messageId ?: data.toString()).hashCode()
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (open != null) {
            data.forEach { (key, value) -> open.putExtra(key, value) }
            builder.setContentIntent(
                PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
        manager.notify(id, builder.build())
    }
}
