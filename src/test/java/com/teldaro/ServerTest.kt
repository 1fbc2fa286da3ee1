/*
 * Base class for tests that talk to SurveyServer. Before each test it starts the server and resets
 * SdkSettings and the test WorkManager; after each test it stops the server. Its helpers configure
 * a client, wait on a condition while idling the main looper, and find or run queued work by tag.
 */
package com.teldaro

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldaro.core.TeldaRoClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.stubs.SurveyServer
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each test runs against a fresh server replacement, with WorkManager's test helper started as an
 * app's merged manifest would start WorkManager.
 */
abstract class ServerTest {
    val server = SurveyServer()
    val context: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.start()
        SdkSettings.clear()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopServer() = server.stop()

    fun configured(): TeldaRoClient = TeldaRoClient().also {
        it.configure(context, "test-environment")
        await { it.isConfigured() }
    }

    fun await(condition: () -> Boolean) {
        // Fails with "timed out" after 10 seconds. Each round first runs the main looper's pending
        // tasks, so posted callbacks can make the condition true, and then sleeps 10 ms.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun TeldaRoClient.trackState(event: String): SurveyState {
        var state: SurveyState? = null
        track(event) { state = it }
        await { state != null }
        return state!!
    }

    /**
     * Waits until every call made before it has run: the client runs its calls in order.
     */
    fun TeldaRoClient.sync() {
        // A space is tracked as the event name: the call still goes through the client's queue and
        // reports a state, which is all sync waits for.
        trackState(" ")
    }

    fun works(tag: String): List<WorkInfo> =
            WorkManager.getInstance(context).getWorkInfosByTag("${context.packageName}.$tag").get()

    fun runWork(tag: String): WorkInfo.State {
        // single() fails unless exactly one work under the tag is ENQUEUED, so tests cancel older
        // work first.
        val work = works(tag).single { it.state == WorkInfo.State.ENQUEUED }
        // Marking the constraints met lets the test driver run the work. The loop then waits for a
        // finished state and returns it.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        var state = work.state
        await { WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.state.also { state = it }.isFinished }
        return state
    }
}
