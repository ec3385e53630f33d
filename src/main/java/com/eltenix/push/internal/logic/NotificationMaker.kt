/*
 * Builds and posts a system notification from one push's data map in a single pass of execute:
 * parse the map, ensure the channel, fill the builder, let NotificationImageLoader add images, add
 * one action per button, then notify. Every tap intent carries a copy of the whole map, so the
 * launched app can rebuild the push.
 */
package com.eltenix.push.internal.logic

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.push.media.NotificationImageLoader
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.utils.ResourceUtils
import java.util.HashMap

/**
 * Shows a push as a notification under its system id: title and text, icons, the big picture when
 * it loads, one action per button. Tapping opens the app with the push data and the button id.
 */
internal class NotificationMaker(private val context: Context, private val data: Map<String, String>) {

    fun execute() {
        val message = DTDPushMessage(data)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = channelName()
        // Channels exist only from Android 8.0; creating a channel whose id already exists leaves
        // it as it is, so doing it for every push adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The channel's display name also serves as its id here.
        val builder = NotificationCompat.Builder(context, channelName)
                .setSmallIcon(ResourceUtils.getApplicationResourceId(context, "drawable", message.smallIcon))
                .setContentTitle(message.title)
                .setContentText(message.body)
                .setAutoCancel(true)
                .setContentIntent(openIntent(message, null, 0))
        val imageLoader = NotificationImageLoader(context)
        imageLoader.message = message
        imageLoader.notificationBuilder = builder
        builder.setLargeIcon(imageLoader.loadIcon(message.largeIcon))
        // The big-picture style is set only when the push has an image URL and the download
        // returns a bitmap; otherwise the plain text layout stays.
        message.bigPictureUrl?.let { imageLoader.downloadBigPicture(it) }?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(it))
        }
        message.actions.forEachIndexed { index, button ->
            val icon = if (button.icon != null) ResourceUtils.getApplicationResourceId(context, "drawable", button.icon) else 0
            // Buttons take indices from 1, so their request codes differ from the body tap's 0.
            builder.addAction(icon, button.text, openIntent(message, button.id, index + 1))
        }
        // Posting with an id that is already shown replaces that notification; a push without a
        // numeric "_k" posts under 0.
        manager.notify(message.systemId, builder.build())
    }

    private fun channelName(): String {
        val id = context.resources.getIdentifier("channel_name", "string", context.packageName)
        // The app may define a channel_name string; getIdentifier returns 0 when it does not.
        return if (id != 0) context.getString(id) else "Push notifications"
    }

    private fun openIntent(message: DTDPushMessage, buttonId: String?, index: Int): PendingIntent {
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName))
                .putExtra(PushClient.MESSAGE_BUNDLE, HashMap(data))
                .putExtra(PushClient.BUTTON_ID_BUNDLE, buttonId)
        // a request code per push and button, so each tap keeps its own extras
        val requestCode = message.systemId * 16 + index
        // For systemId 7 the body tap gets 112 and the first two buttons 113 and 114; codes stay
        // apart between pushes while a push has at most 15 buttons. FLAG_UPDATE_CURRENT puts the
        // latest extras into an existing intent with the same code.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
