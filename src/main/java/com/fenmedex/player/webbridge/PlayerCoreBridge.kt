package com.fenmedex.player.webbridge

import android.webkit.JavascriptInterface
import com.fenmedex.player.data.CredentialStore
import com.fenmedex.player.media.MediaCacheManager
import com.fenmedex.player.util.PlayerRuntime
import com.fenmedex.player.util.RenderTransform
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber

/**
 * The JavascriptInterface exposed to the player-core WebView. Media, video,
 * display and peer-sync calls are forwarded to the media cache or to the
 * [Host] supplied by the shell.
 */
class PlayerCoreBridge(
    private val credentials: CredentialStore,
    /** Asset cache backing the media methods. */
    private val mediaCache: MediaCacheManager,
    /** Page origin handed to the cache when resolving local media URLs. */
    private val pageOrigin: String,
    /** Host-owned hooks the bridge forwards to. */
    private val host: Host,
) {

    /** Host-owned hooks folded into one interface to keep the constructor small. */
    interface Host {
        /**
         * Called for every envelope whose root parses as a JSON object, even one with no screen
         * block.
         */
        fun applyRenderTransform(transform: RenderTransform)

        /** Fulfil a `captureScreenshot` command. */
        fun captureScreenshot(commandId: String)

        /** The bundle reported the device credentials as revoked. */
        fun onCredentialsRevoked()

        /** A reboot was requested. */
        fun onRequestReboot()

        /** Start/switch a video zone's playback of [file]. */
        fun playVideo(file: File, zoneKey: String, loop: Boolean)

        /** Hand a playlist of [files] to a video zone. */
        fun playVideoPlaylist(files: List<File>, zoneKey: String)

        /** Tear down one zone's video playback. */
        fun stopVideo(zoneKey: String)

        /** Start a video zone's playback of [file] at [positionMs]. */
        fun playVideoAt(file: File, zoneKey: String, positionMs: Long, loop: Boolean)

        /** Jump a video zone's player to an absolute position. */
        fun seekVideo(zoneKey: String, positionMs: Long)

        /** Set a zone's playback speed. */
        fun setVideoRate(zoneKey: String, rate: Float)

        /** A video's mediaId was not in the on-device cache. */
        fun videoNotCached(zoneKey: String)

        /** Turn emergency mode on or off. */
        fun setEmergency(active: Boolean)

        /** Turn the display on or off. */
        fun setDisplayPower(on: Boolean)

        /** Start the peer sync engine for [groupId] as [selfId]. */
        fun peerSyncStart(groupId: String, selfId: String)

        /** Stop the peer sync engine. */
        fun peerSyncStop()

        /** Push a beacon to the peer sync engine. */
        fun peerBroadcast(beaconJson: String)
    }

    /**
     * Returns a JSON object `{apiBase, screenId, deviceId, deviceSecret}`, or
     * `null` until a screenId AND both device tokens are present.
     */
    @JavascriptInterface
    fun getConfig(): String? {
        // apiBase does not gate the result. Only the three tokens do, and any missing one returns
        // null.
        val screenId = credentials.screenId ?: return null
        val deviceId = credentials.deviceId ?: return null
        val deviceSecret = credentials.deviceSecret ?: return null
        // Built with buildJsonObject so values are JSON-escaped rather than concatenated.
        return buildJsonObject {
            put("apiBase", credentials.apiBase)
            put("screenId", screenId)
            put("deviceId", deviceId)
            put("deviceSecret", deviceSecret)
        }.toString()
    }

    /** Returns a JSON object with the app version and platform (snake_case keys). */
    @JavascriptInterface
    fun getAppInfo(): String = buildJsonObject {
        put("app_version", "1.3.7")
        put("platform", "android")
    }.toString()

    /**
     * Whole-envelope snapshot. The envelope goes to the media cache first; then
     * `screen.orientation` / `screen.scale_pct` are parsed to update the render
     * transform. A parse failure leaves the transform untouched.
     */
    @JavascriptInterface
    fun onEnvelope(json: String?) {
        if (json == null) return
        mediaCache.onEnvelope(json)
        try {
            // The cache has already received the envelope, so a body that fails here still reaches
            // it. A root that is not an object throws and is swallowed. A missing `screen` or a
            // non-integer field reaches RenderTransform.from as null instead of throwing.
            val root = Json.parseToJsonElement(json).jsonObject
            val screen = root["screen"]?.jsonObject
            val orientation = screen?.get("orientation")?.jsonPrimitive?.intOrNull
            val scalePct = screen?.get("scale_pct")?.jsonPrimitive?.intOrNull
            host.applyRenderTransform(RenderTransform.from(orientation, scalePct))
        } catch (_: Throwable) {
            // malformed envelope — keep the current transform
        }
    }

    /** Resolve a mediaId to its local URL via the media cache; null for a null id. */
    @JavascriptInterface
    fun getMediaUrl(mediaId: String?): String? =
        if (mediaId == null) null else mediaCache.getLocalUrlBlocking(mediaId, pageOrigin)

    /** Cache state for a mediaId, or "unknown". */
    @JavascriptInterface
    fun getMediaState(mediaId: String?): String {
        if (mediaId != null) return mediaCache.stateBlocking(mediaId)
        return "unknown"
    }

    /** Clear the whole media cache. */
    @JavascriptInterface
    fun clearMediaCache() {
        mediaCache.clearAllBlocking()
    }

    /** The media cache's heartbeat extras as a JSON string. */
    @JavascriptInterface
    fun getHeartbeatExtras(): String = mediaCache.heartbeatExtrasJson()

    /**
     * The bundle pushes its player status here; it is recorded in
     * [PlayerRuntime]. [currentItemId] is currently ignored.
     */
    @JavascriptInterface
    fun onStatus(status: String?, currentItemId: String?) {
        // A status push also counts as a liveness tick.
        PlayerRuntime.setLastStatus(status)
        PlayerRuntime.tick()
    }

    /** Liveness tick from the bundle. */
    @JavascriptInterface
    fun onTick() {
        PlayerRuntime.tick()
    }

    /** Bundle calls this on `DEVICE_UNKNOWN`; the host handles the revocation. */
    @JavascriptInterface
    fun onCredentialsRevoked() {
        Timber.w("DEVICE_UNKNOWN — wiping credentials, returning to pairing")
        host.onCredentialsRevoked()
    }

    /** Forward a reboot request to the host. */
    @JavascriptInterface
    fun requestReboot() {
        host.onRequestReboot()
    }

    /** Ask the host for a screenshot; a null commandId is ignored. */
    @JavascriptInterface
    fun captureScreenshot(commandId: String?) {
        if (commandId != null) host.captureScreenshot(commandId)
    }

    // ── Video surface. A null zone key means the `main` zone. ──────────────────

    /** Accepted for compatibility; does nothing. */
    @JavascriptInterface
    fun prepareVideo(mediaId: String?, zoneKey: String?) {
    }

    /** Release one zone's video playback. */
    @JavascriptInterface
    fun stopVideo(zoneKey: String?) {
        // Null maps to "main", matching every other video method.
        host.stopVideo(zoneKey ?: "main")
    }

    /** Play a cached video in a zone, or report it as not cached. */
    @JavascriptInterface
    fun playVideo(mediaId: String?, zoneKey: String?, loop: Boolean) {
        val zone = zoneKey ?: "main"
        // A null mediaId and a file that is not ready are both reported as not cached.
        val file = mediaId?.let { mediaCache.readyFileBlocking(it) }
        if (file == null) host.videoNotCached(zone) else host.playVideo(file, zone, loop)
    }

    /**
     * Hand a playlist [mediaIdsJson] (JSON array of id strings) to a zone once ALL
     * of them are cached; an empty list or any miss reports the zone as not cached.
     */
    @JavascriptInterface
    fun playVideoPlaylist(mediaIdsJson: String?, zoneKey: String?) {
        val zone = zoneKey ?: "main"
        val ids = runCatching {
            // Null input, invalid JSON, a non-array root or a non-primitive element all end in an
            // empty list, which is reported as not cached. JSON null entries are dropped.
            Json.parseToJsonElement(mediaIdsJson ?: "[]").jsonArray
                .mapNotNull { it.jsonPrimitive.contentOrNull }
        }.getOrDefault(emptyList())
        // Every id is looked up even after a miss, and list order is kept for the playlist.
        val files = ids.map { mediaCache.readyFileBlocking(it) }
        // One missing file rejects the whole playlist rather than playing the cached subset.
        if (files.isEmpty() || files.any { it == null }) host.videoNotCached(zone) else host.playVideoPlaylist(files.filterNotNull(), zone)
    }

    /** Play a cached video in a zone starting at [positionMs]. */
    @JavascriptInterface
    fun playVideoAt(mediaId: String?, zoneKey: String?, positionMs: Double, loop: Boolean) {
        val zone = zoneKey ?: "main"
        val file = mediaId?.let { mediaCache.readyFileBlocking(it) }
        // JS numbers arrive as Double. toLong truncates toward zero, so 1500.9 ms becomes 1500,
        // and NaN becomes 0.
        if (file == null) host.videoNotCached(zone) else host.playVideoAt(file, zone, positionMs.toLong(), loop)
    }

    /** Jump the zone to an absolute [positionMs]. */
    @JavascriptInterface
    fun seekVideo(zoneKey: String?, positionMs: Double) {
        // Same truncation as playVideoAt: 2999.7 becomes 2999.
        host.seekVideo(zoneKey ?: "main", positionMs.toLong())
    }

    /** Set a zone's playback rate. */
    @JavascriptInterface
    fun setVideoRate(zoneKey: String?, rate: Double) {
        // Narrowed to Float for the host, so precision beyond Float is lost.
        host.setVideoRate(zoneKey ?: "main", rate.toFloat())
    }

    /**
     * Current playback position in ms for [zoneKey] as recorded in
     * [PlayerRuntime], or -1 when another zone (or none) is playing.
     */
    @JavascriptInterface
    fun getVideoPositionMs(zoneKey: String?): Double {
        val zone = zoneKey ?: "main"
        // Only one zone's position is recorded in PlayerRuntime, so any other zone reads -1. The
        // Double return matches the JS number type.
        return if (PlayerRuntime.videoZone == zone) PlayerRuntime.videoPositionMs.toDouble() else -1.0
    }

    /** Turn emergency mode on or off. */
    @JavascriptInterface
    fun setEmergency(active: Boolean) {
        host.setEmergency(active)
    }

    /** Turn the display on or off. */
    @JavascriptInterface
    fun setDisplayPower(on: Boolean) {
        host.setDisplayPower(on)
    }

    // ── Peer sync engine. ───────────────────────────────────────────────────────
    /** Start the peer sync engine. A null id no-ops. */
    @JavascriptInterface
    fun peerSyncStart(groupId: String?, selfId: String?) {
        // Both ids are required; if either is null the host call is skipped entirely.
        val g = groupId ?: return
        val s = selfId ?: return
        host.peerSyncStart(g, s)
    }

    /** Stop the peer sync engine. */
    @JavascriptInterface
    fun peerSyncStop() { host.peerSyncStop() }

    /** Forward a beacon to the peer sync engine. A null beacon is ignored. */
    @JavascriptInterface
    fun peerBroadcast(beaconJson: String?) {
        val b = beaconJson ?: return
        host.peerBroadcast(b)
    }

    /** Routes [line] from the JS side to Timber at debug level. */
    @JavascriptInterface
    fun log(line: String?) {
        // The line is passed as an argument, not as the format string, so a `%` in it is not
        // interpreted.
        if (line != null) Timber.d("[player-core] %s", line)
    }
}
