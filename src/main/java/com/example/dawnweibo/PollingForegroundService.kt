/*
 * Keeps a foreground notification up and runs one polling loop on an IO coroutine, calling
 * PollingRepository.pollLatest every 30 seconds. onCreate posts the notification before it
 * launches the loop. onStartCommand relaunches the loop only when none is active, and onDestroy
 * cancels it. The loop stops the whole service once battery capacity reaches 10% or lower.
 */
package com.example.dawnweibo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground polling service.
 */
class PollingForegroundService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Holds the single running loop so startPolling can cancel it before launching another, and
     * onStartCommand can tell whether one is alive.
     */
    private var pollingJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        // The service is moved to the foreground before any polling starts; buildNotification also
        // creates the channel it needs.
        startForeground(NOTIFICATION_ID, buildNotification())
        startPolling()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onCreate has already launched a loop, so repeated start intents leave it running and
        // keep the 30-second rhythm intact.
        if (pollingJob == null || pollingJob?.isActive != true) {
            startPolling()
        }
        // START_STICKY lets the system recreate the service after killing it, and onCreate then
        // starts a fresh loop.
        return START_STICKY
    }

    override fun onDestroy() {
        pollingJob?.cancel()
        super.onDestroy()
    }

    private fun startPolling() {
        // Cancelling any previous job first keeps at most one loop polling at a time.
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (isActive) {
                // Checked before every poll, so a low battery ends both the loop and the service
                // instead of polling once more.
                if (isBatteryTooLow()) {
                    Log.d(TAG, "Battery below 10%, stopping foreground polling")
                    stopSelf()
                    break
                }
                // A failed poll, such as a network or parsing error, is only logged, so the loop
                // keeps going.
                runCatching { PollingRepository.pollLatest(applicationContext) }
                    .onFailure { error ->
                        Log.w(TAG, "Polling failed", error)
                    }
                // This cancellable delay lets onDestroy end the loop while it is waiting.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun isBatteryTooLow(): Boolean {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Capacity is a percentage: 10 counts as too low, 11 does not, and a negative reading
        // falls outside the range and lets polling continue.
        return level in 0..10
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Background polling",
                NotificationManager.IMPORTANCE_MIN
            )
            manager.createNotificationChannel(channel)
        }
        // An ongoing, minimum-importance notification cannot be swiped away and stays unobtrusive
        // while the service runs.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentText("曙光微博爱着您， 隔壁新浪微博不爱您。")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "PollingService"
        private const val CHANNEL_ID = "polling_service"
        private const val NOTIFICATION_ID = 101
        /**
         * Timed from the end of one poll, so the real period is 30 seconds plus the poll's own
         * duration.
         */
        private const val POLL_INTERVAL_MS = 30_000L
    }
}
