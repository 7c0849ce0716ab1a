/*
 * Runs one in-process HTTP server, started the first time the object is touched, whose dispatcher
 * answers the three blog endpoints from mutable test state. Posts are paged on request, like
 * counts are kept per cid, and a like increments a count. Tests set fields, call reset before each
 * test, and count recorded requests. Optionally, requests can be held open until the test releases
 * them. The top-level helpers build posts, pump the Robolectric main looper and launch
 * MainActivity.
 */
package com.example.dawnweibo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The blog's API for tests: one MockWebServer for the run, which ApiClient is pointed at, answering
 * from what each test sets here.
 */
object FakeBlog {
    private val gson = Gson()
    /**
     * The property is set at startup and must be set before ApiClient is first used, because
     * ApiClient reads it once when it initializes.
     */
    val server = MockWebServer().apply {
        start()
        System.setProperty("dawnweibo.api", url("/").toString())
    }

    /**
     * These fields are written on the test thread and read on the server's dispatcher thread.
     */
    @Volatile var posts: List<PostItem> = emptyList()
    val failPages = mutableSetOf<Int>()
    val likes = mutableMapOf<String, Int>()
    val failLikeLookups = mutableSetOf<String>()
    @Volatile var failLike = false
    /** Requests whose path contains this wait for [release]. */
    @Volatile var hold: String? = null
    /**
     * The latch is replaced on reset because a CountDownLatch cannot be re-armed after it reaches
     * zero.
     */
    var release = CountDownLatch(1)
    /**
     * The list is appended to from the server thread and read from the test thread.
     */
    val requests = CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                val body = request.body.readUtf8()
                // Each entry is recorded as "path body", for example "/api/like id=7&cid=7". The
                // trailing space in "/api/like " therefore matches the POST but not
                // "/api/likes?cid=…". Recording happens before the hold, so tests can see that a
                // request arrived while its reply is still held.
                requests += "$path $body"
                // A held request waits at most 10 seconds, then is answered anyway.
                hold?.let { if (path.contains(it)) release.await(10, TimeUnit.SECONDS) }
                val url = request.requestUrl!!
                val cid = url.queryParameter("cid")
                return when (url.encodedPath) {
                    "/api/posts" -> {
                        val page = url.queryParameter("page")!!.toInt()
                        val size = url.queryParameter("pageSize")!!.toInt()
                        if (page in failPages) return MockResponse().setResponseCode(500)
                        // This is the page count rounded up, with a minimum of 1. For example, 15
                        // posts with size 10 gives (15+9)/10 = 2, and 0 posts gives 1.
                        val pages = maxOf((posts.size + size - 1) / size, 1)
                        // For page 2 with size 10 over 15 posts, this drops 10 and takes the
                        // remaining 5. Pages past the end return an empty list.
                        val dataSet = posts.drop((page - 1) * size).take(size)
                        ok(mapOf("page" to page, "pages" to pages, "dataSet" to dataSet))
                    }
                    "/api/likes" ->
                        if (cid in failLikeLookups) MockResponse().setResponseCode(500)
                        else ok(likes[cid]?.let { mapOf("likes" to it) })
                    else -> {
                        // Any path other than the two above is treated as the like POST.
                        if (failLike) return MockResponse().setResponseCode(500)
                        // Everything after "cid=" is taken as the cid, so "id=7&cid=7" gives "7".
                        // The cid must be the last field.
                        val liked = body.substringAfter("cid=")
                        // A cid liked for the first time starts at 0, so the reply is 1.
                        likes[liked] = (likes[liked] ?: 0) + 1
                        ok(mapOf("likes" to likes[liked]))
                    }
                }
            }
        }
    }

    /**
     * Wraps the payload as {"data": …} to match ApiResponse.
     */
    private fun ok(data: Any?) = MockResponse().setBody(gson.toJson(mapOf("data" to data)))

    /**
     * Clears every switch and record and re-arms the hold latch, so no state leaks between tests.
     */
    fun reset(vararg newPosts: PostItem) {
        posts = newPosts.toList()
        failPages.clear(); likes.clear(); failLikeLookups.clear(); requests.clear()
        failLike = false; hold = null; release = CountDownLatch(1)
    }

    fun requests(part: String) = requests.count { it.contains(part) }
}

/**
 * The default created value is in seconds. FeedTest formats it from 1_700_000_000_000 ms.
 */
fun post(cid: String?, digest: String = "post $cid", created: String = "1700000000") =
    PostItem(cid, null, digest, created, null, null)

/** Posts with cids from [newest] down, newest first, as the blog sends them. */
fun posts(count: Int, newest: Int = 500) = Array(count) { post((newest - it).toString()) }

/** Runs the main looper, frame by frame, until [condition] holds. */
fun waitFor(seconds: Long = 10, condition: () -> Boolean) {
    // The deadline is computed from nanoTime, so changes to the wall clock do not affect it.
    val end = System.nanoTime() + seconds * 1_000_000_000
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        // Advances the main looper one frame, then sleeps so OkHttp and coroutine threads can
        // deliver results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }
}

/** Starts MainActivity, with WorkManager's test set-up, and waits for page 1. */
fun launchMain(): MainActivity {
    // This must run before the activity is built, because MainActivity.onCreate calls
    // WorkManager.getInstance.
    WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Waits until the first page was requested and its result has been handled, which hides the
    // loading indicator.
    waitFor { FakeBlog.requests("page=1&pageSize=10") > 0 &&
        activity.findViewById<View>(R.id.loading_indicator).visibility != View.VISIBLE }
    return activity
}

/**
 * Returns null when no Snackbar is currently shown.
 */
fun Activity.snackbarText(): String? =
    findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
