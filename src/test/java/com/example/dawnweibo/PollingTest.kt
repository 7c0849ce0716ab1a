/*
 * Tests new-post polling under Robolectric: the baseline stored when the app opens, the periodic
 * worker run through WorkManager's test driver or directly, and PollingForegroundService's
 * notification, retry spacing and battery cut-off. New-post notifications are read from the shadow
 * NotificationManager and filtered to their channel. Battery level is set through the shadow
 * BatteryManager.
 */
package com.example.dawnweibo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.BatteryManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollingTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read returns the current list.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The channel filter leaves out the foreground service's ongoing notification.
     */
    private fun newContentTexts() = notifications.filter { it.channelId == "new_content" }
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Before
    fun setUp() = FakeBlog.reset()

    /**
     * Builds the worker outside WorkManager and runs doWork once, blocking the test thread.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<PollingWorker>(context).build().doWork() }

    private fun setBattery(percent: Int) = shadowOf(context.getSystemService(BatteryManager::class.java))
        .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)

    @Test
    fun openingTheAppStoresTheNewestCidAsBaseline() {
        // newest = 125 gives cids 125, 124 and 123, so the baseline becomes 125.
        FakeBlog.reset(*posts(3, newest = 125))
        launchMain()
        waitFor { PollingStore.getLastCid(context) == "125" }
    }

    @Test
    fun scheduledWorkerNotifiesOfANewerPost() {
        FakeBlog.reset(*posts(3, newest = 125))
        launchMain()
        waitFor { PollingStore.getLastCid(context) == "125" }
        // Prepends post 126 so that it becomes the newest on page 1.
        FakeBlog.posts = listOf(post("126", "新的<b>一条</b>")) + FakeBlog.posts

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("polling").get().single()
        // Marks the period as elapsed, so the worker runs now instead of after 15 minutes.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        waitFor { newContentTexts().isNotEmpty() }
        // The markup is stripped from the notification text, and the baseline advances to 126.
        assertEquals(listOf("新的一条"), newContentTexts())
        assertEquals("126", PollingStore.getLastCid(context))
        val tap = shadowOf(notifications.single { it.channelId == "new_content" }.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun workerNotifiesOnlyWhenNewestNumericCidExceedsANumericBaseline() {
        FakeBlog.reset(post("125"))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // With no stored baseline, the worker still succeeds but stores none.
        assertNull("no baseline: nothing stored", PollingStore.getLastCid(context))

        // Against a baseline that is equal ("125"), greater ("130") or non-numeric ("abc"), newest
        // cid 125 changes nothing.
        for (baseline in listOf("125", "130", "abc")) {
            PollingStore.setLastCid(context, baseline)
            assertEquals(ListenableWorker.Result.success(), runWorker())
            assertEquals(baseline, PollingStore.getLastCid(context))
        }
        PollingStore.setLastCid(context, "100")
        // A non-numeric newest cid also leaves the numeric baseline 100 in place and posts
        // nothing.
        FakeBlog.reset(post("abc"))
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("100", PollingStore.getLastCid(context))
        assertTrue(newContentTexts().isEmpty())
    }

    @Test
    fun workerRetriesWhenServerFails() {
        FakeBlog.failPages += 1
        // A 500 on the poll makes the worker ask WorkManager to retry.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun foregroundServicePostsItsNotificationAndNotifiesOfANewerPost() {
        // 50% is above the cut-off that the last test checks.
        setBattery(50)
        PollingStore.setLastCid(context, "120")
        FakeBlog.reset(post("125", "新"))
        val service = Robolectric.buildService(PollingForegroundService::class.java).create()
        try {
            val ongoing = shadowOf(service.get()).lastForegroundNotification!!
            assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
            waitFor { newContentTexts() == listOf("新") }
            assertEquals("125", PollingStore.getLastCid(context))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun foregroundServiceSurvivesAFailedPollAndPollsAgainAfter30Seconds() {
        setBattery(50)
        PollingStore.setLastCid(context, "120")
        FakeBlog.reset(post("125"))
        FakeBlog.failPages += 1
        val service = Robolectric.buildService(PollingForegroundService::class.java).create()
        try {
            // The poller asks for pageSize=1. The trailing space, which comes from the empty GET
            // body, keeps this from matching pageSize=10.
            waitFor { FakeBlog.requests("pageSize=1 ") == 1 }
            val first = System.nanoTime()
            FakeBlog.failPages.clear()
            // The timeout is raised to 40 seconds because the next poll comes about 30 seconds
            // later.
            waitFor(40) { newContentTexts().isNotEmpty() }
            // At least 29,000 ms must pass between the failed poll and the successful one,
            // allowing a second of slack under 30 seconds.
            assertTrue((System.nanoTime() - first) / 1_000_000 >= 29_000)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun foregroundServiceStopsItselfAtTenPercentBatteryOrBelow() {
        FakeBlog.reset(post("125"))
        // At 10%, the service stops itself without sending any request.
        setBattery(10)
        val low = Robolectric.buildService(PollingForegroundService::class.java).create()
        waitFor { shadowOf(low.get()).isStoppedBySelf }
        low.destroy()
        assertEquals(0, FakeBlog.requests("/api/posts"))

        // At 11%, the service polls once and keeps running.
        setBattery(11)
        val enough = Robolectric.buildService(PollingForegroundService::class.java).create()
        waitFor { FakeBlog.requests("/api/posts") == 1 }
        assertFalse(shadowOf(enough.get()).isStoppedBySelf)
        enough.destroy()
    }
}
