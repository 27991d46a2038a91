/*
 * Exercises MainActivity's player on a paired screen by calling the PlayerCoreBridge the WebView
 * exposes to the page as DDNative, the same calls the page makes. Results are read three ways:
 * return values of bridge calls made through onBridgeThread, changes to the activity's views and
 * window, and the JavaScript last evaluated in the WebView, which is how the shell reports events
 * to the page. Page and media requests go through the WebViewClient's shouldInterceptRequest on
 * appassets URLs, which serves the page from assets and cached media from the cache directory,
 * with Range support.
 */
package com.fenmedex.player

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.media3.ui.PlayerView
import com.fenmedex.player.net.PeerSyncManager
import com.fenmedex.player.util.Hashing
import com.fenmedex.player.webbridge.PlayerCoreBridge
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Jobs 7–18: the player shell, launched from the manifest on a paired screen, driven through `DDNative`. */
class PlayerShellTest : AppHost() {

    private lateinit var shell: ActivityController<MainActivity>
    private val activity get() = shell.get()
    /**
     * Page and media URLs share this origin.
     */
    private val pageUrl = "http://appassets.androidplatform.net/player-core/index.html"

    @Before
    fun launchPaired() {
        pair()
        // Launched with the MAIN/LAUNCHER intent, as a launcher tap would start it.
        shell = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        assertTrue(waitFor { webView() != null })
    }

    private fun webView(): WebView? = first(activity.window.decorView) { it as? WebView }
    /**
     * The bridge object registered under the name DDNative, cast to its type so tests can call it.
     */
    private fun bridge() = shadowOf(webView()!!).getJavascriptInterface("DDNative") as PlayerCoreBridge
    /**
     * Only the last evaluated script is kept, so each check sees the latest report; orEmpty turns
     * none into an empty string.
     */
    private fun reports() = shadowOf(webView()!!).lastEvaluatedJavascript.orEmpty()

    /**
     * The range header key is lower case and is present only when a range is given.
     */
    private fun request(url: String, range: String?) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = range?.let { mapOf("range" to it) } ?: emptyMap()
    }

    /**
     * Calls the interceptor directly; !! requires it to answer rather than leave the URL to the
     * network.
     */
    private fun fetch(url: String, range: String? = null) =
        shadowOf(webView()!!).webViewClient.shouldInterceptRequest(webView()!!, request(url, range))!!

    @Test
    fun pageLoadsFromAssetsAndMediaIsServedWithRanges() {
        assertEquals(pageUrl, shadowOf(webView()!!).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView()!!.settings.mixedContentMode)
        // The page itself comes through the interceptor and names DDNative, the name it calls the
        // bridge by.
        assertTrue(fetch(pageUrl).data.reader().readText().contains("DDNative"))
        // Written straight into the cache directory with no database row, and still served.
        File(app.mediaCache.cacheDir, "clip.mp4").writeBytes(ByteArray(1000) { it.toByte() })
        val media = "http://appassets.androidplatform.net/media/clip.mp4"
        assertEquals(200, fetch(media).statusCode)
        // bytes=900- on 1000 bytes selects 900..999: status 206, Content-Range bytes 900-999/1000
        // and a 100-byte body.
        val slice = fetch(media, "bytes=900-")
        assertEquals(206, slice.statusCode)
        assertEquals("bytes 900-999/1000", slice.responseHeaders["Content-Range"])
        assertEquals(100, slice.data.readBytes().size)
        // A start equal to the length lies past the last byte, so the answer is 416.
        assertEquals(416, fetch(media, "bytes=1000-").statusCode)
        assertEquals(404, fetch("http://appassets.androidplatform.net/media/none.mp4").statusCode)
        // An encoded ../ that would step out of the cache directory gives 404, like a missing
        // file.
        assertEquals(404, fetch("http://appassets.androidplatform.net/media/..%2Fplayer.db").statusCode)
    }

    @Test
    fun configIsGivenOnlyWhilePaired() {
        val bridge = bridge()
        // While paired, getConfig returns JSON that names the API base from BuildConfig.
        val config = onBridgeThread { bridge.getConfig() }!!
        assertTrue(config.contains(""""apiBase":"${BuildConfig.API_BASE}""""))
        assertTrue(onBridgeThread { bridge.getAppInfo() }.contains("1.3.7"))
        // Clearing the stored credentials makes the next getConfig return null.
        app.credentialsOrNull()!!.clear()
        assertNull(onBridgeThread { bridge.getConfig() })
    }

    /**
     * 40 000 bytes of a repeating pattern, hashed below for the envelope's checksum.
     */
    private val clip = ByteArray(40_000) { (it * 7).toByte() }

    /** An envelope with a rotated, scaled screen and two media items, cached from the stand-in dashboard. */
    private fun cacheEnvelope() {
        diskWithSpace()
        dashboard.putMedia("a.mp4", clip)
        dashboard.putMedia("b.png", ByteArray(10) { 1 })
        // The checksum goes into the envelope as sha256:<hex>; the prefix is dropped when
        // comparing, as RulesTest shows.
        val sha = File.createTempFile("clip", "").apply { writeBytes(clip) }.let { Hashing.sha256(it) }
        // orientation 90 and scale_pct 80 become a 90° rotation and a 0.8 scale on the WebView's
        // parent.
        val envelope = """{"screen":{"orientation":90,"scale_pct":80},"zones":{"main":{"items":[
            {"kind":"video","media_id":"a","url":"${dashboard.mediaUrl("a.mp4")}","checksum":"sha256:$sha"},
            {"kind":"image","media_id":"b","url":"${dashboard.mediaUrl("b.png")}"}]}}}"""
        val bridge = bridge()
        // b has no checksum, so any bytes make it ready.
        onBridgeThread { bridge.onEnvelope(envelope) }
        // Both items must be ready before any test uses them; getMediaState answers in lower case.
        assertTrue(waitFor { onBridgeThread { bridge.getMediaState("a") == "ready" && bridge.getMediaState("b") == "ready" } })
    }

    @Test
    fun envelopeIsCachedAndTransformApplied() {
        cacheEnvelope()
        val bridge = bridge()
        // The transform is applied to the WebView's parent view, not to the WebView.
        val content = webView()!!.parent as View
        assertEquals(90f, content.rotation)
        assertEquals(0.8f, content.scaleX)
        assertTrue(reports().contains(""""event":"mediaReady""""))
        // The URL carries a ?v= suffix after the file's path; only the prefix is fixed.
        assertTrue(onBridgeThread { bridge.getMediaUrl("a") }!!.startsWith("http://appassets.androidplatform.net/media/a.mp4?v="))
        // items_ready counts both ready items.
        assertTrue(onBridgeThread { bridge.getHeartbeatExtras() }.contains(""""items_ready":2"""))
        onBridgeThread { bridge.clearMediaCache() }
        // After a clear the state is unknown and no URL is given.
        assertEquals("unknown", onBridgeThread { bridge.getMediaState("a") })
        assertNull(onBridgeThread { bridge.getMediaUrl("a") })
    }

    @Test
    fun videoZonesPlayStopAndReportMisses() {
        cacheEnvelope()
        val bridge = bridge()
        // The PlayerView in the layout is the native surface the video zones play on.
        val surface = first(activity.window.decorView) { it as? PlayerView }!!
        // 1500.0 is a start position in ms; a null zone selects main, which then reports that
        // position.
        onBridgeThread { bridge.playVideoAt("a", null, 1500.0, false) }
        idle()
        assertEquals(View.VISIBLE, surface.visibility)
        assertEquals(1500.0, onBridgeThread { bridge.getVideoPositionMs("main") }, 0.0)
        // -1.0 is the answer for a zone with nothing playing.
        assertEquals(-1.0, onBridgeThread { bridge.getVideoPositionMs("side") }, 0.0)

        // Emergency mode hides the video surface, and turning it off shows the surface again.
        onBridgeThread { bridge.setEmergency(true) }
        idle()
        assertEquals(View.GONE, surface.visibility)
        onBridgeThread { bridge.setEmergency(false) }
        idle()
        assertEquals(View.VISIBLE, surface.visibility)

        // A playlist holding an uncached id reports videoNotCached for its zone.
        onBridgeThread { bridge.playVideoPlaylist("""["a","missing"]""", "side") }
        idle()
        assertTrue(reports().contains(""""event":"videoNotCached","zone":"side""""))
        // stopVideo(null) also stops main, so its position goes back to -1.
        onBridgeThread { bridge.stopVideo(null) }
        idle()
        assertEquals(-1.0, onBridgeThread { bridge.getVideoPositionMs("main") }, 0.0)
    }

    @Test
    fun displayPowerTurnsTheScreenOffAndOn() {
        val bridge = bridge()
        // Off sets brightness 0 and drops keep-screen-on; on restores BRIGHTNESS_OVERRIDE_NONE and
        // the flag.
        onBridgeThread { bridge.setDisplayPower(false) }
        idle()
        assertEquals(0f, activity.window.attributes.screenBrightness)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onBridgeThread { bridge.setDisplayPower(true) }
        idle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun screenshotIsUploadedToTheDashboard() {
        val bridge = bridge()
        // Runs in the background; the result shows up in the reports.
        onBridgeThread { bridge.captureScreenshot("cmd-1") }
        assertTrue(waitFor { reports().contains("screenshotResult") })
        assertTrue(reports(), reports().contains(""""commandId":"cmd-1","ok":true"""))
        // completed holds one upload key, and the bytes stored under it are non-empty.
        assertEquals(1, dashboard.completed.size)
        assertTrue(dashboard.uploads[dashboard.completed[0]]!!.isNotEmpty())

        // A device secret the dashboard doesn't know: the presign is refused.
        val store = app.credentialsOrNull()!!
        store.save(store.screenId!!, store.deviceId!!, "stale")
        onBridgeThread { bridge.captureScreenshot("cmd-2") }
        assertTrue(waitFor { reports().contains("cmd-2") })
        // The refusal reaches the page as ok false with the HTTP status in the message.
        assertTrue(reports().contains(""""ok":false,"message":"presign failed (401)""""))
    }

    @Test
    fun peersFindEachOtherAndPassBeacons() {
        val bridge = bridge()
        // A second PeerSyncManager in the same process plays the other screen of group wall-1.
        val otherScreen = PeerSyncManager(app)
        val presence = CopyOnWriteArrayList<List<String>>()
        val beacons = CopyOnWriteArrayList<String>()
        otherScreen.start("wall-1", "screen-b", { presence += it }, { beacons += it })
        try {
            onBridgeThread { bridge.peerSyncStart("wall-1", "screen-a") }
            // Both sides must see each other: the other manager's presence list, and a peers
            // report in the page.
            assertTrue(waitFor { presence.contains(listOf("screen-a")) && reports().contains(""""peers":["screen-b"]""") })
            // A restart leaves one hello thread per screen.
            onBridgeThread { bridge.peerSyncStart("wall-1", "screen-a") }
            // Two sender threads named dd-peersync-tx, one per manager, so the restart replaced
            // its thread rather than adding one.
            assertTrue(waitFor { Thread.getAllStackTraces().keys.count { it.name == "dd-peersync-tx" } == 2 })
            onBridgeThread { bridge.peerBroadcast("""{"slide":3}""") }
            assertTrue(waitFor { beacons.contains("""{"slide":3}""") })
            // A screen's own beacon does not come back to it.
            otherScreen.sendBeacon("""{"slide":5}""")
            assertTrue(waitFor { reports().contains(""""slide":5""") })
            assertFalse(beacons.contains("""{"slide":5}"""))
            onBridgeThread { bridge.peerSyncStop() }
            otherScreen.sendBeacon("""{"slide":4}""")
            // After the stop, the beacon gets 300 ms and a looper run to arrive, yet none is
            // reported.
            Thread.sleep(300)
            idle()
            assertFalse(reports().contains(""""slide":4"""))
        } finally {
            // Stops the extra manager even when a check failed, so its threads do not outlive the
            // test.
            otherScreen.stop()
        }
    }

    @Test
    fun revocationReturnsToPairing() {
        val bridge = bridge()
        val before = dashboard.issuedCodes.size
        // Revocation clears the pairing and removes the WebView within one pass of the main
        // looper.
        onBridgeThread { bridge.onCredentialsRevoked() }
        idle()
        assertFalse(app.credentialsOrNull()!!.isPaired)
        assertNull(webView())
        // The pairing screen shows a new code from the dashboard (within one retry).
        assertTrue(waitFor(15_000) { screen(activity.window.decorView).any { it.first in dashboard.issuedCodes.drop(before) } })
    }

    @Test
    fun rebootIsRequestedFromTheSystem() {
        val bridge = bridge()
        onBridgeThread { bridge.requestReboot() }
        // timesRebooted counts PowerManager.reboot calls in Robolectric's shadow, so the request
        // reached the system.
        assertEquals(1, shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted)
    }

    @Test
    fun renderProcessCrashRebuildsTheWebView() {
        val old = webView()!!
        // A null detail is enough; the shell puts in a new WebView that loads the page again and
        // registers DDNative anew.
        shadowOf(old).webViewClient.onRenderProcessGone(old, null)
        val rebuilt = webView()!!
        assertNotSame(old, rebuilt)
        assertEquals(pageUrl, shadowOf(rebuilt).lastLoadedUrl)
        assertTrue(shadowOf(rebuilt).getJavascriptInterface("DDNative") is PlayerCoreBridge)
    }
}
