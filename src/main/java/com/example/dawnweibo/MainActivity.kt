/*
 * Shows the feed screen and then starts watching for new posts in three ways: a one-off baseline
 * refresh in the activity's coroutine scope, a periodic WorkManager job and a foreground service.
 * The refresh and the job are independent, so the order of the three steps does not matter.
 */
package com.example.dawnweibo

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

/**
 * The start: shows the feed (FirstFragment, in activity_main) and sets polling going.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // runCatching swallows any failure of the baseline refresh, so a network error cannot
        // crash onCreate. The coroutine is cancelled with the activity's lifecycle.
        lifecycleScope.launch { runCatching { PollingRepository.refreshBaseline(applicationContext) } }
        // The unique name combined with KEEP means that re-creating the activity leaves an already
        // scheduled job and its 15-minute period untouched. Fifteen minutes is WorkManager's
        // minimum period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "polling",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PollingWorker>(15, TimeUnit.MINUTES).build()
        )
        // On Android O and later, a service started this way must call startForeground shortly
        // after it starts.
        ContextCompat.startForegroundService(this, Intent(this, PollingForegroundService::class.java))
    }
}
