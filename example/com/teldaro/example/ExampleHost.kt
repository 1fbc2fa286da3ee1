/*
 * Runs as a JUnit test that passes only if the survey dialog fragment appears within ten seconds,
 * and prints the question shown and every call the server replacement received.
 */
package com.teldaro.example

import android.os.Looper
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldaro.R
import com.teldaro.stubs.SurveyServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example's host: Robolectric stands in for the device. It starts the server replacement,
 * WorkManager (a device's app does that through its merged manifest) and the example activity, then
 * runs the main looper until the survey dialog shows.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val server = SurveyServer().apply { start() }
        // SynchronousExecutor runs enqueued work at once on the calling thread, so queued requests
        // are replayed inside the test instead of in the background.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 10_000
        // Main-looper callbacks run only when Robolectric idles the looper, so the loop idles it
        // every 20 ms until the dialog appears or 10 000 ms pass.
        while (activity.supportFragmentManager.findFragmentByTag("TeldaRoSurveyDialog") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val dialog = activity.supportFragmentManager.findFragmentByTag("TeldaRoSurveyDialog")
        println("example: survey dialog open on: ${dialog?.view?.findViewById<TextView>(R.id.teldaro_question_label)?.text}")
        server.received.forEach { println("example: the server received ${it.call} from ${it.visitor}: ${it.body}") }
        // Stopping the server before the check leaves none running when the check fails.
        server.stop()
        check(dialog != null) { "the survey dialog did not open" }
    }
}
