package com.fenmedex.player.stubs

import com.fenmedex.player.BuildConfig
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * STAND-IN for the dashboard, the server that commands the players. It is not rebuilt: this is
 * one MockWebServer on the host and port of [apiBase] (the build's API base, 127.0.0.1 unless a
 * build says otherwise) answering the calls the app makes:
 * - pairing: POST pairing/codes issues a fresh code; [claim] claims it as an admin would in the
 *   dashboard; GET pairing/codes/{code} then hands out that screen's credentials;
 * - heartbeat: POST screens/{id}/heartbeat checks the Authorization header and records the body;
 * - screenshot: POST screens/{id}/screenshot presigns a PUT back to this server, the PUT stores
 *   the JPEG, POST screens/{id}/screenshot/complete checks the key;
 * - media: GET /media/{name} serves what [putMedia] put in (whole at the rate given, if any; with
 *   `Range: bytes=N-` as a 206), or the status [failMedia] set for the name; [mediaRequests]
 *   counts the GETs per name.
 */
class StandInDashboard(private val apiBase: String = BuildConfig.API_BASE) : Dispatcher() {

    class Credentials(val screenId: String, val deviceId: String, val deviceSecret: String)

    private val base = apiBase.toHttpUrl()
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Codes issued, and what each was claimed as. */
    val issuedCodes = CopyOnWriteArrayList<String>()
    private val claims = ConcurrentHashMap<String, Credentials>()
    /** screen id → the Authorization header its device must send. */
    private val authOf = ConcurrentHashMap<String, String>()
    /** screen id → heartbeat bodies, oldest first. */
    val heartbeats = ConcurrentHashMap<String, MutableList<String>>()
    /** upload key → JPEG bytes PUT to it; [completed] holds the keys confirmed. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    val completed = CopyOnWriteArrayList<String>()
    private val media = ConcurrentHashMap<String, ByteArray>()
    private val mediaStatus = ConcurrentHashMap<String, Int>()
    private val mediaRate = ConcurrentHashMap<String, Long>()
    val mediaRequests = ConcurrentHashMap<String, Int>()

    fun start(): StandInDashboard = apply { server.start(InetAddress.getByName(base.host), base.port) }

    fun stop() = server.shutdown()

    /** The dashboard's admin claims [code] for a new screen; the screen's device then fetches these. */
    fun claim(code: String): Credentials {
        check(code in issuedCodes) { "no such pairing code: $code" }
        val creds = Credentials("scr-" + UUID.randomUUID(), "dev-" + UUID.randomUUID(), UUID.randomUUID().toString())
        authOf[creds.screenId] = "Device ${creds.deviceId}:${creds.deviceSecret}"
        claims[code] = creds
        return creds
    }

    fun putMedia(name: String, bytes: ByteArray, bytesPerSecond: Long = 0) {
        media[name] = bytes
        mediaStatus.remove(name)
        if (bytesPerSecond > 0) mediaRate[name] = bytesPerSecond else mediaRate.remove(name)
    }

    fun failMedia(name: String, status: Int) { mediaStatus[name] = status }

    fun mediaUrl(name: String): String = server.url("/media/$name").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/media/")) return serveMedia(path.removePrefix("/media/"), request.getHeader("Range"))
        if (path.startsWith("/uploads/") && request.method == "PUT") {
            uploads[path.removePrefix("/uploads/")] = request.body.readByteArray()
            return MockResponse()
        }
        val parts = path.removePrefix(base.encodedPath).split('/')
        return when {
            request.method == "POST" && parts == listOf("pairing", "codes") -> {
                val code = (100000..999999).random().toString()
                issuedCodes += code
                json(buildJsonObject { put("code", code) })
            }
            request.method == "GET" && parts.size == 3 && parts[0] == "pairing" -> {
                val code = parts[2]
                val creds = claims[code]
                when {
                    code !in issuedCodes -> MockResponse().setResponseCode(404)
                    creds == null -> json(buildJsonObject { put("claimed", false) })
                    else -> json(buildJsonObject {
                        put("claimed", true)
                        put("screen_id", creds.screenId)
                        put("device_id", creds.deviceId)
                        put("device_secret", creds.deviceSecret)
                    })
                }
            }
            parts.size >= 3 && parts[0] == "screens" && request.method == "POST" -> screenCall(parts, request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun screenCall(parts: List<String>, request: RecordedRequest): MockResponse {
        val screenId = parts[1]
        if (authOf[screenId] == null || request.getHeader("Authorization") != authOf[screenId]) {
            return MockResponse().setResponseCode(401)
        }
        val body = request.body.readUtf8()
        return when (parts.drop(2)) {
            listOf("heartbeat") -> {
                heartbeats.getOrPut(screenId) { CopyOnWriteArrayList() } += body
                json(buildJsonObject { put("ok", true) })
            }
            listOf("screenshot") -> {
                val key = "$screenId/${UUID.randomUUID()}.jpg"
                json(buildJsonObject {
                    put("upload_url", server.url("/uploads/$key").toString())
                    put("key", key)
                })
            }
            listOf("screenshot", "complete") -> {
                val key = Json.parseToJsonElement(body).jsonObject["key"]?.jsonPrimitive?.content
                if (key == null || !uploads.containsKey(key)) return MockResponse().setResponseCode(400)
                completed += key
                json(buildJsonObject { put("ok", true) })
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun serveMedia(name: String, range: String?): MockResponse {
        mediaRequests.merge(name, 1, Int::plus)
        mediaStatus[name]?.let { return MockResponse().setResponseCode(it) }
        val bytes = media[name] ?: return MockResponse().setResponseCode(404)
        // Only the start of a range is read here: a request for bytes=0-99 gets a 206 running from
        // byte 0 to the last byte, where standard HTTP range handling would send just those
        // hundred bytes. A start that is not a number, as in the suffix range bytes=-500, falls
        // back to the whole body with a 200.
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            ?: return MockResponse().setBody(Buffer().write(bytes)).apply {
                mediaRate[name]?.let { throttleBody(it, 1, TimeUnit.SECONDS) }
            }
        if (from >= bytes.size) return MockResponse().setResponseCode(416)
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            .setBody(Buffer().write(bytes, from, bytes.size - from))
    }

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
}
