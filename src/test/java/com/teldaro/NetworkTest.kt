/*
 * Tests NetworkClient's error handling against a MockWebServer fed scripted responses. They check
 * which HTTP errors get a visitor attribute queued as work, how fetchConfig retries, and how a
 * timeout ends. Unlike ServerTest, the class loads SdkSettings directly instead of configuring a
 * client.
 */
package com.teldaro

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldaro.internal.network.ApiResult
import com.teldaro.internal.network.NetworkClient
import com.teldaro.internal.network.SdkSettings
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The error paths under every job: scripted answers on the port that teldaro_base_url names.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start(8089)
        // SynchronousExecutor runs WorkManager's own tasks on the calling thread, so a queued work
        // is on record when the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SdkSettings.loadNetwork(context)
        SdkSettings.loadStorage(context)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun queuedAttributes() =
            WorkManager.getInstance(context).getWorkInfosByTag("${context.packageName}.teldaRoVisitorAttribute").get().size

    private fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun aClientErrorIsNotQueuedAServerErrorIs() = runBlocking {
        // A 404 is a client error: its error text is read from the body and nothing is queued. The
        // 503 below is a server error and queues one attribute.
        server.enqueue(json(404, """{"error":"gone"}"""))
        val clientError = NetworkClient().sendVisitorAttribute("plan", "premium") as ApiResult.HttpError
        assertEquals(ApiResult.HttpError.ErrorType.CLIENT_ERROR, clientError.errorType())
        assertEquals("gone", clientError.response?.error)
        assertEquals(0, queuedAttributes())

        server.enqueue(json(503, "{}"))
        val serverError = NetworkClient().sendVisitorAttribute("plan", "premium") as ApiResult.HttpError
        assertEquals(ApiResult.HttpError.ErrorType.SERVER_ERROR, serverError.errorType())
        assertEquals(1, queuedAttributes())
    }

    @Test
    fun aRefusedConnectionIsANetworkErrorAndQueued() = runBlocking {
        // With the server shut down the connection is refused, which is expected to give
        // NetworkError and still queue the attribute.
        server.shutdown()
        assertTrue(NetworkClient().sendVisitorAttribute("plan", "premium") is ApiResult.NetworkError)
        assertEquals(1, queuedAttributes())
    }

    @Test
    fun fetchConfigRetriesServerErrorsButNotClientErrors() = runBlocking {
        // The default retries cover two server errors: 500 and 502 are retried and the 200 is the
        // third request. The 401 after it is not retried, so the count only rises to 4.
        server.enqueue(json(500, "{}"))
        server.enqueue(json(502, "{}"))
        server.enqueue(json(200, """{"eventMaxLength":12}"""))
        assertEquals(12, (NetworkClient().fetchConfig() as ApiResult.Success).value.eventMaxLength)
        assertEquals(3, server.requestCount)

        server.enqueue(json(401, "{}"))
        assertTrue(NetworkClient().fetchConfig() is ApiResult.HttpError)
        assertEquals(4, server.requestCount)
    }

    @Test
    fun aTimeoutIsRetriedThenANetworkError() = runBlocking {
        // Each response holds back its headers for 2 seconds against a 300 ms timeout. The first
        // try and the single retry both time out, giving 2 requests and a NetworkError.
        repeat(2) { server.enqueue(json(200, "{}").setHeadersDelay(2, TimeUnit.SECONDS)) }
        val result = NetworkClient(retryCount = 1, timeoutMillis = 300).fetchConfig()
        assertTrue(result is ApiResult.NetworkError)
        assertEquals(2, server.requestCount)
    }
}
