/*
 * Tests the work that is queued for requests that could not be sent. Each work is run through
 * WorkManager's test driver, and its replay is checked on the SurveyServer replacement for the
 * right path, visitor and body. The tests also cover a retry after a failed replay, the cap on
 * queued work, and the error record made for a request that cannot be queued.
 */
package com.teldaro

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.SdkSettings
import com.teldaro.internal.network.delayed.QueueableEvent
import com.teldaro.internal.network.delayed.RequestMetadata
import com.teldaro.internal.network.requests.Event
import com.teldaro.internal.network.requests.SurveyAnswer
import com.teldaro.internal.network.requests.SurveyHistory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DelayedRequestTest : ServerTest() {

    @Test
    fun aQueuedEventIsReplayedForItsVisitor() {
        val client = configured()
        client.track("later")
        client.sync()
        // The event that track queued without a callback is expected on the delayed path, with the
        // visitor that tracked it.
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoEvents"))
        val replay = server.received("POST events/delayed").single()
        assertEquals(client.getVisitorIdentifierString(), replay.visitor)
        assertEquals(listOf(mapOf("name" to "later")), replay.body!!["events"])
    }

    @Test
    fun anAttributeSentWhileTheServerIsDownIsReplayed() {
        val client = configured()
        // With the server stopped, the attribute call fails and is expected to be queued.
        server.stop()
        client.setVisitorAttribute("plan", "premium")
        client.sync()
        server.start()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoVisitorAttribute"))
        val replay = server.received("PUT attributes/plan").single()
        assertEquals(client.getVisitorIdentifierString(), replay.visitor)
        assertEquals("premium", replay.body!!["value"])
    }

    @Test
    fun answersAndHistoryAreReplayedToTheirSurvey() = runBlocking {
        val client = configured()
        server.stop()
        // NetworkClient is called directly while the server is down, so both requests are expected
        // to be queued.
        NetworkClient().submitSurveyAnswer(11, SurveyAnswer(11, 111, "9", 800), "", SdkSettings.appKey())
        NetworkClient().submitSurveyHistory(11, SurveyHistory(0, 111, "9", 800), "", SdkSettings.appKey())
        server.start()
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoSurveyAnswer"))
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoSurveyHistory"))
        assertEquals("9", server.received("POST answers").single().body!!["answer"])
        val history = server.received("POST surveys/11/history/delayed").single()
        assertEquals(client.getVisitorIdentifierString(), history.visitor)
    }

    @Test
    fun aLoggedThrowableIsSentByItsWorker() {
        val client = configured()
        // configure already queued an error work. Cancelling all work leaves the logged
        // throwable's work as the only ENQUEUED teldaRoError, which runWork's single() needs.
        WorkManager.getInstance(context).cancelAllWork()
        NetworkClient().logThrowable(IllegalStateException("boom"), "test")
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoError"))
        val record = server.received("POST errors").single().body!!
        // The record is expected to carry the environment given to configure, the current visitor
        // and the session.
        assertEquals(listOf("test-environment", client.getVisitorIdentifierString(), SdkSettings.sessionId().toString()),
                listOf(record["environmentId"], record["visitorId"], record["sessionId"]))
        @Suppress("UNCHECKED_CAST")
        val details = record["details"] as Map<String, Any?>
        assertEquals("boom", details["message"])
        assertEquals("test", details["cause"])
    }

    @Test
    fun aFailedReplayAsksForARetry() {
        val client = configured()
        client.track("later")
        client.sync()
        server.stop()
        val work = works("teldaRoEvents").single()
        // The server is stopped, so the replay run by meeting the constraints fails. The work is
        // expected back in ENQUEUED, a retry, rather than FAILED.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        var info = work
        await {
            info = WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!
            // Waits until the first attempt is over; the state check skips the moment it is still
            // RUNNING.
            info.runAttemptCount == 1 && info.state != WorkInfo.State.RUNNING
        }
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
    }

    @Test
    fun aFullQueueCancelsItsOldestPendingWork() {
        configured()
        val scheduler = SdkSettings.delayedRequestScheduler()!!
        // Of 27 queued events, 26 are expected to stay ENQUEUED and one to be CANCELLED.
        repeat(27) { scheduler.enqueue(QueueableEvent(Event("event $it"), RequestMetadata())) }
        val states = works("teldaRoEvents").groupingBy { it.state }.eachCount()
        assertEquals(mapOf(WorkInfo.State.ENQUEUED to 26, WorkInfo.State.CANCELLED to 1), states)
    }

    @Test
    fun aRequestThatCannotBeQueuedBecomesAnErrorRecord() {
        configured()
        // Clearing earlier work makes the error work from this enqueue the only ENQUEUED
        // teldaRoError.
        WorkManager.getInstance(context).cancelAllWork()
        SdkSettings.delayedRequestScheduler()!!.enqueue(QueueableEvent(Event("x".repeat(11_000)), RequestMetadata()))
        assertTrue(works("teldaRoEvents").isEmpty())
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("teldaRoError"))
        @Suppress("UNCHECKED_CAST")
        val details = server.received("POST errors").single().body!!["details"] as Map<String, Any?>
        assertTrue((details["message"] as String).startsWith("eventWorkData"))
    }
}
