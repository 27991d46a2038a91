package com.fenmedex.player

import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.media3.ui.PlayerView
import com.fenmedex.player.data.CredentialStore
import com.fenmedex.player.media.ExoPlayerBridge
import com.fenmedex.player.media.MediaCacheManager
import com.fenmedex.player.media.ScreenshotUploader
import com.fenmedex.player.net.PeerSyncManager
import com.fenmedex.player.pairing.PairingScreen
import com.fenmedex.player.util.PlayerRuntime
import com.fenmedex.player.util.RenderTransform
import com.fenmedex.player.webbridge.PlayerCoreBridge
import com.fenmedex.player.webbridge.PlayerWebView
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import timber.log.Timber

/**
 * The player shell: pairing until the screen is paired, then the player-core WebView with the
 * video surface above it. Bridge calls arrive on the WebView's bridge thread; everything that
 * touches views is moved to the main thread. Native → page reports go through one page-side
 * entry point, `window.__ddNative(report)`.
 */
class MainActivity : ComponentActivity(), PlayerCoreBridge.Host, MediaCacheManager.Listener {

    private val app by lazy { PlayerApp.from(this) }
    private val peerSync by lazy { PeerSyncManager(this) }
    private val reloadRequester: () -> Unit = { runOnUiThread { rebuildWebView() } }

    private var creds: CredentialStore? = null
    private var bridge: PlayerCoreBridge? = null
    private var video: ExoPlayerBridge? = null
    private var content: FrameLayout? = null
    private var playerView: PlayerView? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PlayerRuntime.webViewReloadRequester = reloadRequester
        // A clean first run pairs at once, without waiting for the Keystore.
        if (app.hasNoSavedPairing()) {
            showPairing()
        } else {
            app.whenCredentials {
                when {
                    isDestroyed -> Unit
                    it.isPaired -> startPlayer(it)
                    else -> showPairing()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        PlayerRuntime.activityInForeground = true
    }

    override fun onPause() {
        PlayerRuntime.activityInForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        video?.release()
        peerSync.stop()
        webView?.destroy()
        if (PlayerRuntime.webViewReloadRequester === reloadRequester) PlayerRuntime.webViewReloadRequester = null
        super.onDestroy()
    }

    private fun showPairing() {
        setContent {
            PairingScreen(BuildConfig.API_BASE) { paired ->
                app.whenCredentials { store ->
                    store.save(paired.screenId!!, paired.deviceId!!, paired.deviceSecret!!)
                    Timber.i("paired as screen %s", paired.screenId)
                    if (!isDestroyed) startPlayer(store)
                }
            }
        }
    }

    private fun startPlayer(store: CredentialStore) {
        creds = store
        val surface = PlayerView(this).apply { visibility = View.GONE }
        val still = ImageView(this).apply { visibility = View.INVISIBLE }
        content = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(surface, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(still, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        playerView = surface
        bridge = PlayerCoreBridge(store, app.mediaCache, PlayerWebView.pageOrigin(store.apiBase), host = this)
        app.mediaCache.listener = this
        video = ExoPlayerBridge(
            this, surface,
            onEnded = { zone -> report("videoEnded") { put("zone", zone) } },
            onError = { zone, code -> report("videoError") { put("zone", zone); put("code", code) } },
            onItemTransition = { zone, index -> report("videoItem") { put("zone", zone); put("index", index) } },
            onFirstFrame = { zone -> report("videoFirstFrame") { put("zone", zone) } },
            still = still,
        )
        setContentView(content)
        rebuildWebView()
    }

    /** (Re)creates the WebView under the video surface and loads the player page. */
    private fun rebuildWebView() {
        val root = content ?: return
        val store = creds ?: return
        webView?.let { root.removeView(it); it.destroy() }
        val view = PlayerWebView.create(this, app.mediaCache.cacheDir, bridge!!, onRenderProcessGone = ::rebuildWebView)
        root.addView(view, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webView = view
        val url = PlayerWebView.pageUrl(store.apiBase)
        view.loadUrl(url)
        Timber.i("player page loading: %s", url)
    }

    /** Sends one report to the page. */
    private fun report(event: String, fields: JsonObjectBuilder.() -> Unit = {}) {
        val payload = buildJsonObject { put("event", event); fields() }
        runOnUiThread { webView?.evaluateJavascript("window.__ddNative && window.__ddNative($payload)", null) }
    }

    // ---- PlayerCoreBridge.Host ------------------------------------------------------------------

    override fun applyRenderTransform(transform: RenderTransform) = runOnUiThread {
        content?.apply {
            rotation = transform.rotationDegrees.toFloat()
            scaleX = transform.scale
            scaleY = transform.scale
        }
    }

    override fun captureScreenshot(commandId: String) = runOnUiThread {
        val store = creds ?: return@runOnUiThread
        ScreenshotUploader.capture(this, playerView, store) { ok, message ->
            report("screenshotResult") { put("commandId", commandId); put("ok", ok); put("message", message) }
        }
    }

    override fun onCredentialsRevoked() = runOnUiThread {
        creds?.clear()
        video?.release()
        peerSync.stop()
        webView?.destroy()
        app.mediaCache.listener = null
        video = null
        webView = null
        bridge = null
        content = null
        playerView = null
        creds = null
        showPairing()
    }

    override fun onRequestReboot() {
        try {
            getSystemService(PowerManager::class.java).reboot(null)
        } catch (e: SecurityException) {
            Timber.w(e, "reboot refused")
        }
    }

    override fun playVideo(file: File, zoneKey: String, loop: Boolean) = runOnUiThread { video?.playFile(file, zoneKey, loop) }

    override fun playVideoPlaylist(files: List<File>, zoneKey: String) = runOnUiThread { video?.playPlaylist(files, zoneKey) }

    override fun stopVideo(zoneKey: String) = runOnUiThread { video?.stop(zoneKey) }

    override fun playVideoAt(file: File, zoneKey: String, positionMs: Long, loop: Boolean) =
        runOnUiThread { video?.playAt(file, zoneKey, positionMs, loop) }

    override fun seekVideo(zoneKey: String, positionMs: Long) = runOnUiThread { video?.seek(zoneKey, positionMs) }

    override fun setVideoRate(zoneKey: String, rate: Float) = runOnUiThread { video?.setSpeed(zoneKey, rate) }

    override fun videoNotCached(zoneKey: String) = report("videoNotCached") { put("zone", zoneKey) }

    override fun setEmergency(active: Boolean) = runOnUiThread { video?.setOverlayActive(active) }

    override fun setDisplayPower(on: Boolean) = runOnUiThread {
        window.attributes = window.attributes.apply {
            screenBrightness = if (on) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else 0f
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun peerSyncStart(groupId: String, selfId: String) = peerSync.start(
        groupId, selfId,
        onPresence = { peers -> report("peerPresence") { putJsonArray("peers") { peers.forEach { add(it) } } } },
        onBeacon = { beacon -> report("peerBeacon") { put("beacon", Json.parseToJsonElement(beacon)) } },
    )

    override fun peerSyncStop() = peerSync.stop()

    override fun peerBroadcast(beaconJson: String) = peerSync.sendBeacon(beaconJson)

    // ---- MediaCacheManager.Listener -------------------------------------------------------------

    override fun onMediaReady(mediaId: String) = report("mediaReady") { put("mediaId", mediaId) }

    override fun onMediaFailed(mediaId: String) = report("mediaFailed") { put("mediaId", mediaId) }

    override fun onRefreshNeeded() = report("refreshNeeded")
}
