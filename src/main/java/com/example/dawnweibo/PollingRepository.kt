/*
 * Detects new posts by fetching only the newest entry of the "shuoshuo" category and comparing its
 * numeric cid with the one saved in PollingStore. refreshBaseline saves the current newest cid
 * unconditionally. pollLatest notifies the user and advances the saved cid only when the new one
 * is strictly greater. A baseline must exist first, because with no saved cid pollLatest never
 * reports new content.
 */
package com.example.dawnweibo

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Polling logic shared by Work Manager and foreground service.
 */
object PollingRepository {
    private const val TAG = "PollingRepository"

    /**
     * Network and API exceptions propagate to the caller; the worker turns them into a retry and
     * the service logs them.
     */
    suspend fun pollLatest(context: Context): Boolean {
        val latestPost = withContext(Dispatchers.IO) {
            ApiClient.service.getPosts("category", "shuoshuo", 1, 1)
                .data
                ?.dataSet
                ?.firstOrNull()
        }
        // A missing or non-numeric cid becomes null and is treated like an empty response.
        val latestCid = latestPost?.cid?.toLongOrNull()

        if (latestCid == null) {
            Log.d(TAG, "No latest cid fetched")
            return false
        }

        val lastCid = PollingStore.getLastCid(context)?.toLongOrNull()
        // With 120 saved, a fetched 125 gives true and saves 125, while a fetched 120 gives false;
        // with nothing saved the result is false and nothing is written.
        val hasNew = lastCid != null && latestCid > lastCid

        if (hasNew) {
            PollingStore.setLastCid(context, latestCid.toString())
            NotificationUtils.showNewContent(context, latestPost)
            Log.d(TAG, "New content detected: $latestCid")
        } else {
            Log.d(TAG, "No new content")
        }

        return hasNew
    }

    suspend fun refreshBaseline(context: Context) {
        val latestCid = withContext(Dispatchers.IO) {
            ApiClient.service.getPosts("category", "shuoshuo", 1, 1)
                .data
                ?.dataSet
                ?.firstOrNull()
                ?.cid
        }

        // The raw cid string is saved without a numeric check; a null or blank value leaves the
        // previous baseline untouched.
        if (!latestCid.isNullOrBlank()) {
            PollingStore.setLastCid(context, latestCid)
            Log.d(TAG, "Baseline cid saved: $latestCid")
        } else {
            Log.d(TAG, "Failed to refresh baseline cid")
        }
    }
}
