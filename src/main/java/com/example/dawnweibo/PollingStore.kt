/*
 * Persists the last seen cid as a string in a private SharedPreferences file, which
 * PollingRepository reads and writes.
 */
package com.example.dawnweibo

import android.content.Context

/**
 * Stores polling metadata in SharedPreferences.
 */
object PollingStore {
    private const val PREFS_NAME = "polling_prefs"
    private const val KEY_LAST_CID = "last_cid"

    /**
     * Returns null until a cid has been saved.
     */
    fun getLastCid(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_CID, null)
    }

    /**
     * apply writes to disk asynchronously, but the new value is visible to getLastCid immediately.
     */
    fun setLastCid(context: Context, cid: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_CID, cid)
            .apply()
    }
}
