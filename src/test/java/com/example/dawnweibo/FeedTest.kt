/*
 * Drives MainActivity's feed against FakeBlog. Each test sets server state, launches the app, acts
 * through view IDs, pumps the main looper with waitFor, and checks rows, adapter counts and
 * recorded requests. The tests cover first-page rendering, the empty and error states, paging with
 * a loading footer, refresh, scroll-to-top, like counts, likes and their failures, and leaving
 * while requests are in flight.
 */
package com.example.dawnweibo

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    /**
     * Resetting also touches FakeBlog early, which sets the API property before ApiClient is
     * created.
     */
    @Before
    fun setUp() = FakeBlog.reset()

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.post_list)
    private fun MainActivity.adapter() = list().adapter as PostAdapter
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Only rows laid out on screen have a holder, so the position must be visible.
     */
    private fun MainActivity.row(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView
    /**
     * Returns null for a hidden view, so tests can assert that a field is not shown.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    private fun View.likeButtons() = listOf(R.id.like_button_1, R.id.like_button_2, R.id.like_button_3,
        R.id.like_button_4, R.id.like_button_5).map { findViewById<MaterialButton>(it) }
    /**
     * Scrolls far past the content to reach the end, which triggers the next page.
     */
    private fun MainActivity.scrollDown() = list().scrollBy(0, 100_000)

    @Test
    fun opensFeedWithStrippedTextTimeAndLikeCount() {
        // There are 12 posts in total, but the page size is 10, so only 10 rows load. Post 9 mixes
        // <br>, an entity, <b> and CRLF. Post 8 has a non-numeric created value.
        FakeBlog.reset(post("9", "第一行<br>第二行 &amp; <b>粗</b>\r\n末行"), post("8", created = "soon"), *posts(10, 7))
        FakeBlog.likes["9"] = 4
        val activity = launchMain()
        waitFor { activity.row(0).text(R.id.like_count) != null }

        // The first page is requested exactly once, with this fixed category filter.
        assertEquals(1, FakeBlog.requests("/api/posts?filterType=category&filterSlug=shuoshuo&page=1&pageSize=10"))
        assertEquals(10, activity.adapter().itemCount)
        val row = activity.row(0)
        assertEquals("第一行\n第二行 & 粗\n末行", row.text(R.id.post_digest))
        // The expected time is formatted in the default locale and time zone, so the test does not
        // depend on where it runs.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000))
        assertEquals("发布于 $time", row.text(R.id.post_time))
        assertEquals("4 赞", row.text(R.id.like_count))
        // An unparseable created value leaves only the prefix.
        assertEquals("发布于 ", activity.row(1).text(R.id.post_time))
    }

    @Test
    fun emptyFeedShowsEmptyView() {
        val activity = launchMain()
        assertTrue(activity.visible(R.id.empty_view))
        assertFalse(activity.visible(R.id.retry_button))
    }

    @Test
    fun serverDownShowsErrorViewAndRetryLoadsOnceBack() {
        FakeBlog.reset(*posts(3))
        // A 500 on page 1 shows the retry state with no items.
        FakeBlog.failPages += 1
        val activity = launchMain()
        assertTrue(activity.visible(R.id.retry_button))
        assertEquals(0, activity.adapter().itemCount)

        FakeBlog.failPages.clear()
        activity.findViewById<View>(R.id.retry_button).performClick()
        waitFor { activity.adapter().itemCount == 3 }
        assertFalse(activity.visible(R.id.retry_button))
    }

    @Test
    fun scrollingToTheEndLoadsAndAppendsNextPageUntilTheLast() {
        FakeBlog.reset(*posts(15))
        val activity = launchMain()
        // Holding page 2 keeps the loading footer visible: 10 rows plus 1 footer gives 11.
        FakeBlog.hold = "page=2"
        activity.scrollDown()
        waitFor { FakeBlog.requests("page=2&pageSize=10") == 1 }
        assertEquals("loading footer", 11, activity.adapter().itemCount)

        FakeBlog.release.countDown()
        waitFor { activity.adapter().itemCount == 15 }
        // Here itemCount equals the real count of 15, so the footer is gone. Page 2 of 2 is the
        // last page, so a further scroll requests nothing.
        assertEquals(15, activity.adapter().getRealItemCount())
        activity.scrollDown()
        assertEquals("no loading footer nor request", 15, activity.adapter().itemCount)
        assertEquals(0, FakeBlog.requests("page=3"))
    }

    @Test
    fun failedNextPageShowsSnackbarAndKeepsList() {
        FakeBlog.reset(*posts(25))
        FakeBlog.failPages += 2
        val activity = launchMain()
        activity.scrollDown()
        waitFor { activity.snackbarText() != null }
        // The Snackbar text carries the HTTP status, and the 10 loaded rows remain.
        assertTrue(activity.snackbarText()!!.contains("500"))
        assertEquals(10, activity.adapter().itemCount)
    }

    @Test
    fun pullToRefreshReplacesListAndForgetsLikes() {
        FakeBlog.reset(post("7"), post("6"))
        val activity = launchMain()
        activity.row(0).likeButtons()[0].performClick()
        waitFor { FakeBlog.requests("/api/like ") == 1 }
        assertTrue(activity.row(0).likeButtons()[0].isSelected)

        FakeBlog.reset(post("7", "changed"))
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // The swipe gesture is not simulated. Instead, the listener registered on the private
        // field is read by reflection and called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { activity.adapter().itemCount == 1 && activity.row(0).text(R.id.post_digest) == "changed" }
        // After the refresh, the earlier like no longer shows: every button is enabled and
        // unselected again.
        assertTrue(activity.row(0).likeButtons().all { it.isEnabled && !it.isSelected })
    }

    @Test
    fun scrollToTopButtonAndAppBarFollowTheList() {
        FakeBlog.reset(*posts(25))
        val activity = launchMain()
        val appBar = activity.findViewById<AppBarLayout>(R.id.app_bar)
        assertFalse(activity.visible(R.id.scroll_to_top))

        activity.list().scrollBy(0, 1500)
        // Once the first visible position passes 6, the scroll-to-top button appears, and the app
        // bar collapses (its top goes negative).
        waitFor { (activity.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 6 }
        assertTrue(activity.visible(R.id.scroll_to_top))
        waitFor { appBar.top < 0 }

        activity.findViewById<View>(R.id.scroll_to_top).performClick()
        // The click brings the list back to the top and re-expands the app bar.
        waitFor { !activity.list().canScrollVertically(-1) && appBar.top == 0 }
        assertFalse(activity.visible(R.id.scroll_to_top))
    }

    @Test
    fun likeCountsShownOnlyWhereLookupGivesOne() {
        FakeBlog.reset(post("3"), post("2"), post("1"))
        FakeBlog.likes["3"] = 5
        // Post 2's lookup fails and post 1 has no stored count, so only post 3 shows a count.
        FakeBlog.failLikeLookups += "2"
        val activity = launchMain()
        waitFor { FakeBlog.requests("/api/likes") == 3 && activity.row(0).text(R.id.like_count) != null }
        assertEquals("5 赞", activity.row(0).text(R.id.like_count))
        assertEquals(listOf(null, null), (1..2).map { activity.row(it).text(R.id.like_count) })
    }

    @Test
    fun likeMarksAtOncePlaysEffectSendsAndAddsEight() {
        FakeBlog.reset(post("7"))
        FakeBlog.likes["7"] = 3
        val activity = launchMain()
        waitFor { activity.row(0).text(R.id.like_count) == "3 赞" }
        // The trailing space holds only the like POST, not the /api/likes lookups.
        FakeBlog.hold = "/api/like "

        activity.row(0).likeButtons()[2].performClick()
        val buttons = activity.row(0).likeButtons()
        // Right after the click, before any reply, all five buttons are disabled and selected.
        assertTrue(buttons.all { !it.isEnabled && it.isSelected })
        // The effect layer holds 5 × 10 = 50 child views right after the click.
        assertEquals(5 * 10, activity.row(0).findViewById<ViewGroup>(R.id.like_effect_layer).childCount)
        waitFor { FakeBlog.requests("/api/like id=7&cid=7") == 1 }

        FakeBlog.release.countDown()
        // The count shown becomes 3 + 8 = 11, although FakeBlog's reply is 4.
        waitFor { activity.row(0).text(R.id.like_count) == "11 赞" }
    }

    @Test
    fun failedLikeRollsBackAndShowsSnackbar() {
        FakeBlog.reset(post("7"))
        // The like POST answers 500, so the test expects the selection rolled back and a Snackbar
        // shown.
        FakeBlog.failLike = true
        val activity = launchMain()
        activity.row(0).likeButtons()[0].performClick()
        waitFor { activity.snackbarText() != null }
        assertTrue(activity.row(0).likeButtons().all { it.isEnabled && !it.isSelected })
    }

    @Test
    fun leavingWhileAPageAndALikeAreInFlightEndsThemQuietly() {
        FakeBlog.reset(*posts(25))
        val activity = launchMain()
        val crashes = mutableListOf<Throwable>()
        // Collects errors thrown on the test thread after the fragment is gone.
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crashes += error }
        // "/api/" holds every request, so page 2 and the like are both pending when the fragment
        // is removed.
        FakeBlog.hold = "/api/"
        activity.row(0).likeButtons()[0].performClick()
        activity.scrollDown()
        waitFor { FakeBlog.requests("page=2") == 1 && FakeBlog.requests("/api/like ") == 1 }

        activity.supportFragmentManager.run { beginTransaction().remove(fragments[0]).commitNow() }
        FakeBlog.release.countDown()
        // Pumps about 50 frames so that late responses and callbacks run against the removed
        // fragment.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(5) }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun postWithoutCidCannotBeLiked() {
        // For a post with no cid, the buttons are disabled and a click neither selects nor sends
        // anything. "/api/like" also matches the count lookup, so the assertion covers both
        // requests.
        FakeBlog.reset(post(null))
        val activity = launchMain()
        val buttons = activity.row(0).likeButtons()
        assertTrue(buttons.none { it.isEnabled })
        buttons[0].performClick()
        waitFor { true }
        assertFalse(buttons[0].isSelected)
        assertEquals("no like nor count lookup", 0, FakeBlog.requests("/api/like"))
        assertNull(activity.row(0).text(R.id.like_count))
    }
}
