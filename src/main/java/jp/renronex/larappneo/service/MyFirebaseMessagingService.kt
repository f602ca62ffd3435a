/*
 * Shows a system notification for each incoming Firebase Cloud Messaging message that carries a
 * notification payload. onMessageReceived pulls the title and body, and showNotification builds a
 * notification that opens MainActivity when tapped. On Android O and later it registers the
 * channel before posting.
 */
package jp.renronex.larappneo.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.renronex.larappneo.R
import jp.renronex.larappneo.view.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private fun showNotification(title: String?, body: String?) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE stops the pending intent from being altered by whoever fires it, and
        // FLAG_ONE_SHOT lets it be used only once.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT)
        val channelId = getString(R.string.default_notification_channel_id)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26, a notification posted to a channel that was never created is not shown.
        // Creating the channel again with the same id keeps the existing one, so calling this for
        // every message costs nothing extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "news", NotificationManager.IMPORTANCE_DEFAULT)
            manager.createNotificationChannel(channel)
        }
        // The fixed id 0 means each new message replaces the notification already on screen
        // instead of adding another.
        manager.notify(0, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages with a notification payload are shown here. Data-only messages produce
        // nothing; a missing title or body is left empty.
        remoteMessage.notification?.let {
            val title = it.title
            val body = it.body
            showNotification(title, body)
        }
    }

    companion object
}
