/*
 * Keeps the gateway alive as a foreground service that runs an SmsHttpServer on port 8080 and an
 * SmsPoller built from the configured server URL. Each start command reads the key and URL from
 * the intent extras, or from the shared preferences when an extra is missing, and then starts both
 * workers. A partial wake lock taken in onCreate and a repeating alarm re-armed on every start
 * keep the process working while the screen is off. The companion's isRunning and lastError are
 * volatile so other threads can read the server's state.
 */
package com.sms.gateway

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat

class SmsForegroundService : Service() {

    companion object {
        const val EXTRA_API_KEY = "api_key"
        const val EXTRA_SERVER_URL = "server_url"

        const val PREFS_NAME = "SmsGatewayPrefs"
        const val KEY_API_KEY = "api_key"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_AUTO_START = "auto_start"

        const val DEFAULT_SERVER_URL = "https://school-gateway.example"

        const val SERVER_PORT = 8080
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "SmsGatewayChannel"
        private const val SOCKET_READ_TIMEOUT = 5000

        /**
         * Process-wide and written only by this service, so it reads false until the first
         * successful server start after a process launch.
         */
        @Volatile var isRunning = false
            private set
        @Volatile var lastError: String? = null
            private set

        /** Convenience launcher reading prefs; honors auto_start. */
        fun startFromPrefs(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            // A missing auto_start key counts as enabled, so only an explicit false stops the
            // launch.
            if (!prefs.getBoolean(KEY_AUTO_START, true)) return

            val intent = Intent(context, SmsForegroundService::class.java).apply {
                putExtra(EXTRA_API_KEY, prefs.getString(KEY_API_KEY, "") ?: "")
                putExtra(EXTRA_SERVER_URL, prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL)
            }
            try {
                context.startForegroundService(intent)
            } catch (e: IllegalStateException) {
                // Android 12 and later refuse a foreground start from the background (the
                // keep-alive alarm, a process start); the next start from the screen or a boot runs it.
            }
        }
    }

    private var smsServer: SmsHttpServer? = null
    private var smsPoller: SmsPoller? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        acquireWakeLock()
    }

    /**
     * On a sticky restart the intent is null, so both values come from the preferences saved by
     * the launcher side.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val apiKey = intent?.getStringExtra(EXTRA_API_KEY)
            ?: prefs.getString(KEY_API_KEY, "") ?: ""
        val serverUrl = intent?.getStringExtra(EXTRA_SERVER_URL)
            ?: prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

        // Called before the servers start, because a service begun with startForegroundService
        // must call startForeground within the system's time limit.
        startForeground(NOTIFICATION_ID, createNotification())

        startHttpServer(apiKey)
        startPoller(apiKey, serverUrl)

        // Re-arm the periodic keep-alive alarm on every start.
        scheduleKeepAlive()

        // START_STICKY asks the system to recreate the service after it kills the process, and
        // then deliver a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startHttpServer(apiKey: String) {
        // Reuse the existing server if it was started and is still alive; it takes this start's key.
        if (smsServer?.wasStarted() == true && smsServer?.isAlive == true) {
            smsServer?.expectedApiKey = apiKey
            isRunning = true
            lastError = null
            return
        }
        try {
            // Stop any previous instance first so its socket is released.
            smsServer?.stop()
            // Read timeout is 5000 ms; false keeps the server's thread a non-daemon one.
            smsServer = SmsHttpServer(SERVER_PORT, apiKey, this)
            smsServer?.start(SOCKET_READ_TIMEOUT, false)
            isRunning = true
            lastError = null
            updateNotification("Connected to school website")
        } catch (e: Exception) {
            isRunning = false
            lastError = e.message
            updateNotification("Failed to start server: ${e.message}")
        }
    }

    private fun startPoller(apiKey: String, serverUrl: String) {
        // Any earlier poller is stopped first, so two never run at once; a blank URL leaves no new
        // poller running.
        smsPoller?.stop()
        if (serverUrl.isBlank()) return
        smsPoller = SmsPoller(this, apiKey, serverUrl).also { it.start() }
    }

    /**
     * Also stops the poller and clears isRunning but keeps lastError, so the last failure stays
     * readable after shutdown.
     */
    private fun stopHttpServer() {
        try { smsServer?.stop() } catch (_: Exception) {}
        smsServer = null
        smsPoller?.stop()
        smsPoller = null
        isRunning = false
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID, "SMS Gateway Service",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Keeps SMS Gateway running while the phone is locked"
            setShowBadge(false)
        }
        // Creating a channel whose id already exists does not add a second one, so this is
        // harmless on every onCreate.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun createNotification(text: String = "Server is active and ready to send SMS"): Notification {
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).apply {
                // SINGLE_TOP brings back an open MainActivity instead of stacking a new copy when
                // the notification is tapped.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ARSMSS Running")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    private fun acquireWakeLock() {
        // onCreate runs once per service instance, but the guard keeps a second lock from being
        // created while one is held.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java)
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "SmsGateway::ServerWakeLock").apply {
            // Not reference counted, so the single release in releaseWakeLock frees it however
            // many times acquire ran; acquire has no timeout, so it is held until onDestroy.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    private fun scheduleKeepAlive() {
        val alarmManager = getSystemService(AlarmManager::class.java)
        // The fixed request code 1001 and the same explicit intent give back the same
        // PendingIntent, so each re-arm replaces the earlier alarm instead of adding another.
        val pending = PendingIntent.getBroadcast(
            this,
            1001,
            Intent(this, BootReceiver::class.java).setAction(Intent.ACTION_BOOT_COMPLETED),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // First fire is 900000 ms (15 × 60 × 1000) after now, then roughly every 15 minutes;
        // inexact timing lets the system batch it, and it wakes the device.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 15 * 60 * 1000L,
            15 * 60 * 1000L,
            pending
        )
    }

    private fun updateNotification(text: String) {
        val notification = createNotification(text)
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)
    }

    /**
     * The keep-alive alarm is not cancelled here, so it goes on firing after the service stops.
     */
    override fun onDestroy() {
        stopHttpServer()
        releaseWakeLock()
        getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }
}
