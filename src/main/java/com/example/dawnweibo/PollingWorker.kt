/*
 * Runs one poll per WorkManager execution and maps its outcome to a work result.
 */
package com.example.dawnweibo

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Worker that polls for new content.
 */
class PollingWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Both true and false count as success; any thrown exception asks WorkManager to retry
        // with its backoff.
        val result = runCatching { PollingRepository.pollLatest(applicationContext) }
        return result.fold(
            onSuccess = { Result.success() },
            onFailure = { Result.retry() }
        )
    }
}
