/*
 * Serves the SDK's HTTP calls from MockWebServer for tests. It hands out visitor ids and tokens,
 * answers config and surveys from a JSON data file, answers other calls with 204, and records
 * every request in received.
 */
package com.teldaro.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * STAND-IN for the survey server, which can't be had here: a small working replacement written from
 * NetworkClient's calls, on this machine's loopback (the port that the library's teldaro_base_url
 * names). It issues visitor ids and tokens, answers the config and the surveys of its data file
 * (stubs/surveys.json), and keeps every request that arrives in [received].
 */
class SurveyServer(dataFile: File = File("stubs/surveys.json")) : Dispatcher() {
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    private val data = json.fromJson(dataFile.readText())!!

    /**
     * The config that GET config answers; a `disabledReason` in it disables the client.
     */
    @Suppress("UNCHECKED_CAST")
    val config: MutableMap<String, Any?> = (data["config"] as Map<String, Any?>).toMutableMap()

    @Suppress("UNCHECKED_CAST")
    private val surveys = data["surveys"] as List<Map<String, Any?>>

    private val visitorsByToken = ConcurrentHashMap<String, String>()
    private val visitorsByUser = ConcurrentHashMap<String, String>()

    /**
     * One request that arrived: its method and path, the visitor it came from and its JSON body.
     */
    data class Arrival(val call: String, val visitor: String?, val body: Map<String, Any?>?)

    val received = CopyOnWriteArrayList<Arrival>()

    private var server: MockWebServer? = null

    fun start(port: Int = 8089) {
        server = MockWebServer().also {
            it.dispatcher = this
            it.start(port)
        }
    }

    fun stop() {
        server?.shutdown()
    }

    fun received(call: String) = received.filter { it.call == call }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.joinToString("/")
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { json.fromJson(it) }
        val visitor = request.getHeader("Authorization")?.let { visitorsByToken[it] } ?: request.getHeader("Visitor")
        received += Arrival("${request.method} $path", visitor, body)
        val user = body?.get("userIdentifier") as String?
        return when {
            path == "config" -> answer(200, config)
            path == "authorize" || path == "authorize/user" -> authorize(user, visitor)
            path == "reauthorize" -> authorize(user, null)
            path == "errors" -> answer(204, null)
            visitor == null -> answer(401, mapOf("error" to "unknown visitor"))
            path == "events" -> surveys.find { it["event"] == body?.get("name") && it["isActive"] == true && !answeredOnce(it, visitor) }
                    ?.let { answer(200, it + ("visitorId" to visitor)) }
                    ?: answer(404, mapOf("error" to "no survey for this event"))
            request.method == "GET" && url.pathSegments[0] == "surveys" ->
                surveys.find { (it["id"] as Double).toInt().toString() == url.pathSegments[1] }
                        ?.let { answer(200, it + ("visitorId" to visitor)) }
                        ?: answer(404, mapOf("error" to "no such survey"))
            else -> answer(204, null)
        }
    }

    /**
     * A known user keeps their visitor; otherwise the calling visitor, or a new one, is used. Each
     * authorization issues a new token.
     */
    private fun authorize(user: String?, visitor: String?): MockResponse {
        val visitorUUID = user?.let { visitorsByUser[it] } ?: visitor ?: UUID.randomUUID().toString()
        user?.let { visitorsByUser[it] = visitorUUID }
        val token = UUID.randomUUID().toString()
        visitorsByToken[token] = visitorUUID
        val userIdentifier = user ?: visitorsByUser.entries.find { it.value == visitorUUID }?.key
        return answer(200, mapOf("visitorUUID" to visitorUUID, "token" to token, "userIdentifier" to userIdentifier))
    }

    // A survey answered once is not offered again to the same visitor.
    private fun answeredOnce(survey: Map<String, Any?>, visitor: String) =
            survey["oneAnswerOnly"] == true && received("POST answers").any { it.visitor == visitor && it.body?.get("surveyId") == survey["id"] }

    private fun answer(code: Int, body: Map<String, Any?>?) = MockResponse().setResponseCode(code).apply {
        body?.let { setHeader("Content-Type", "application/json").setBody(json.toJson(it)) }
    }
}
