/*
 * Runs an IRC client inside a foreground Android service and keeps its notification in step with
 * the connection state. onCreate builds the IrcClient, creates the notification channel, enters
 * the foreground with a waiting notice, then collects the client's status flow on the main thread
 * and rewrites that same notification for each status. Bound callers get the service through
 * IrcBinder and reach its ircClient. onDestroy cancels the status collection before disconnecting
 * the client.
 */
package com.normenia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class IrcService : Service() {
    inner class IrcBinder : Binder() {
        fun getService(): IrcService = this@IrcService
    }

    private val binder = IrcBinder()
    /**
     * The Main dispatcher runs status updates on the main thread, and SupervisorJob keeps one
     * failed child from cancelling the others; the scope is cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Assigned in onCreate, which the system runs before onBind, so bound callers see it set; only
     * this class can replace it.
     */
    lateinit var ircClient: IrcClient
        private set

    override fun onBind(intent: Intent?): IBinder? = binder

    override fun onCreate() {
        super.onCreate()
        ircClient = IrcClient(this)
        createNotificationChannel()
        // On API 26 and up the channel must exist before startForeground, since the notification
        // names CHANNEL_ID.
        startIrcForeground()

        // launchIn ties the collection to serviceScope, so it ends when that scope is cancelled.
        ircClient.status.onEach { status ->
            updateNotification(status)
        }.launchIn(serviceScope)
    }

    private fun startIrcForeground() {
        val notification = createNotification("Bağlantı bekleniyor...")
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun updateNotification(status: ConnectionStatus) {
        val content = when (status) {
            is ConnectionStatus.Connected -> "Sunucuya bağlı..."
            is ConnectionStatus.Connecting -> "Bağlanılıyor..."
            is ConnectionStatus.Disconnected -> "Bağlantı kesildi."
        }
        val notification = createNotification(content)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    private fun createNotification(contentText: String): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required when targeting
        // API 31 and up.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("NormeNiaIrc")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "IRC Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(serviceChannel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which is not read here.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling first means a status change during disconnect no longer reposts the
        // notification.
        serviceScope.cancel()
        ircClient.disconnect()
    }

    companion object {
        /**
         * startForeground and notify share this id, so each update replaces the foreground
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "IrcServiceChannel"
    }
}
