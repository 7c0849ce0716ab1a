package com.example.dawnweibo

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of starting the app (not a test; the test run skips it): starts MainActivity
 * and the service that it asks for against the server that -Ddawnweibo.api names, runs the main
 * looper for -Dlaunch.seconds (10), prints each post row shown and each notification, and writes a
 * PNG of the screen to -Dlaunch.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        // Android creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.dawnweibo.androidx-startup")
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.post_list)
        // Android starts the services that the app asks for; Robolectric only records the request.
        val app = RuntimeEnvironment.getApplication()
        // nextStartedService removes the recorded intent and is null if no service was asked for.
        // startCommand(0, 1) passes no flags and start ID 1.
        shadowOf(app).nextStartedService?.let {
            Robolectric.buildService(PollingForegroundService::class.java, it).create().startCommand(0, 1)
        }
        // Defaults to 10 seconds and is measured in wall-clock milliseconds.
        val deadline = System.currentTimeMillis() + (System.getProperty("launch.seconds") ?: "10").toLong() * 1000
        while (System.currentTimeMillis() < deadline) {
            // Advances 100 ms of looper time for every 100 ms of real time, so network replies get
            // handled.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // Prints only rows attached to the list, not every item in the adapter.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Missing or hidden views print as empty.
            val text = { id: Int -> row.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text ?: "" }
            println("${text(R.id.post_time)} | ${text(R.id.post_digest)} | ${text(R.id.like_count)}")
        }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val root = activity.window.decorView
        // createBitmap throws if the decor view has not been laid out to a non-zero size. NATIVE
        // graphics mode makes the drawing real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value is ignored. A relative path resolves against the
        // working directory.
        File(System.getProperty("launch.png") ?: "screen.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
