/*
 * Builds the WebView that runs the player page and serves its files from inside the app. `create`
 * configures the view and installs a client whose `shouldInterceptRequest` sends `/media/`
 * requests on the asset domain to `serveMedia`, and everything else to a `WebViewAssetLoader` that
 * maps `/player-core/` to bundled assets. `serveMedia` confines the request to the cache
 * directory, then uses `MediaRange.parse` to choose a full, partial or 416 response. `sliceStream`
 * produces the partial body. Page and media share one origin, and `pageOrigin` picks http or https
 * to match the API base.
 */
package com.fenmedex.player.webbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.fenmedex.player.BuildConfig
import timber.log.Timber
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Factory for the WebView that hosts the player SPA and registers the
 * `DDNative` interface.
 *
 * Serves the SPA from `https://appassets.androidplatform.net/player-core/`
 * (built `assets/player-core/` via [WebViewAssetLoader.AssetsPathHandler]) and
 * downloaded media from `…/media/` — from the media cache dir, on the SAME
 * origin. Media is served with byte-range support (206 +
 * `Accept-Ranges: bytes`, parsed by [MediaRange]).
 */
object PlayerWebView {

    /** The SPA's page origin (the asset loader's domain). */
    const val ASSET_DOMAIN: String = "appassets.androidplatform.net"

    /** Where the SPA is served from — http when the API base is http, https otherwise. */
    fun pageOrigin(apiBase: String): String =
        if (apiBase.startsWith("http://")) "http://$ASSET_DOMAIN" else "https://$ASSET_DOMAIN"

    /** The SPA entry URL (derived from the API base origin). */
    fun pageUrl(apiBase: String): String = pageOrigin(apiBase) + "/player-core/index.html"

    /**
     * Build the player-core WebView. [bridge] is registered as `DDNative`.
     * [mediaCacheDir] is the media cache dir, served under `/media/`.
     *
     * [onRenderProcessGone]: called when the renderer process dies. Returning
     * true from the client handler tells the framework the app handled it, so
     * the app does not crash.
     */
    fun create(
        context: Context,
        mediaCacheDir: File,
        bridge: PlayerCoreBridge,
        onRenderProcessGone: () -> Unit,
    ): WebView {
        val assetHandler = WebViewAssetLoader.AssetsPathHandler(context)
        // The handler receives the path after the `/player-core/` prefix, so `player-core/` is put
        // back before the asset lookup. For example, `index.html` is read from
        // `assets/player-core/index.html`.
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(ASSET_DOMAIN)
            .setHttpAllowed(true) // the page origin is http when the API base is http
            // Serve the loader's `player-core/` paths from assets/player-core/.
            .addPathHandler("/player-core/") { path -> assetHandler.handle("player-core/$path") }
            .build()

        // Remote inspection of page content is turned on only in debug builds.
        if (BuildConfig.DEBUG) WebView.setWebContentsDebuggingEnabled(true)

        return WebView(context).apply {
            setBackgroundColor(Color.BLACK)
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the player start media from script without a tap.
                mediaPlaybackRequiresUserGesture = false
                // An https page loads nothing over plain http (an http page is not mixed content).
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Pins text scaling at 100% so the system font size does not resize the page
                // layout.
                textZoom = 100
                setSupportZoom(false)
                displayZoomControls = false
            }
            addJavascriptInterface(bridge, "DDNative")
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url
                    // Only the host is checked, not the scheme, so media is intercepted for both
                    // the http and the https page origin.
                    if (url.host == ASSET_DOMAIN && url.path?.startsWith("/media/") == true) {
                        // Forward the Range header so the video element can
                        // seek and stream. Header names may arrive in any case.
                        val rangeHeader = request.requestHeaders
                            ?.entries?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
                            ?.value
                        // `url.path` is known to be non-null from the check above. `Uri.getPath`
                        // returns the decoded path, so an encoded slash becomes a real `/` and is
                        // then rejected by `serveMedia`. For example, `/media/clip.mp4` passes
                        // `clip.mp4`.
                        return serveMedia(mediaCacheDir, url.path!!.removePrefix("/media/"), rangeHeader)
                    }
                    // Non-media URLs go to the asset loader, which returns null when no handler
                    // matches, so the WebView loads them normally.
                    return assetLoader.shouldInterceptRequest(url)
                }

                override fun onRenderProcessGone(
                    view: WebView,
                    detail: RenderProcessGoneDetail?,
                ): Boolean {
                    // `didCrash` exists only from API 26 and needs a detail object, so older
                    // devices log `crashed=null`.
                    val crashed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null) detail.didCrash() else null
                    Timber.e("WebView render process gone (crashed=%s)", crashed)
                    onRenderProcessGone()
                    // Returning true stops the framework from killing the app. It is left to the
                    // `onRenderProcessGone` callback to deal with the dead view.
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    Timber.d("[webview] %s (%s:%d)", message.message(), message.sourceId(), message.lineNumber())
                    // Returning true marks the message as handled after it has been forwarded to
                    // Timber.
                    return true
                }

                // A 1x1 transparent placeholder stands in for the default
                // video poster.
                override fun getDefaultVideoPoster(): Bitmap? = TRANSPARENT_POSTER
            }
        }
    }

    /** A 1x1 transparent bitmap, created once. */
    private val TRANSPARENT_POSTER by lazy {
        // A freshly created ARGB_8888 bitmap has all-zero pixels, which makes the single pixel
        // fully transparent.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * Stream a cached media file per the request's optional [rangeHeader].
     *
     * Only plain file names inside [mediaCacheDir] are served; anything else
     * is a 404. The [MediaRange] parser decides between the full file (200),
     * a slice (206) and an unsatisfiable range (416 carrying the file's real
     * length).
     */
    internal fun serveMedia(mediaCacheDir: File, fileName: String, rangeHeader: String?): WebResourceResponse {
        // Separators are rejected before any path is built, so only a single name inside the
        // directory can be requested. An empty name would resolve to the directory itself.
        if (fileName.isEmpty() || fileName.contains('/') || fileName.contains('\\')) {
            return errorResponse(404, "Not Found")
        }
        val file = File(mediaCacheDir, fileName)
        // Canonical paths collapse `..` and symlinks. For example, the name `..` contains no slash
        // but resolves to the parent, which fails the prefix test. Adding the separator stops a
        // sibling directory such as `cache2` from matching `cache`. If `canonicalPath` throws, the
        // request is treated as outside the cache and gets a 404.
        val inCache = runCatching {
            file.canonicalPath.startsWith(mediaCacheDir.canonicalPath + File.separator)
        }.getOrDefault(false)
        if (!inCache || !file.isFile) return errorResponse(404, "Not Found")

        // The length is read once, so every header in this response uses the same total.
        val total = file.length()
        val mime = mimeFor(fileName)
        val baseHeaders = mutableMapOf(
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-store",
        )
        return when (val range = MediaRange.parse(rangeHeader, total)) {
            is MediaRange.Result.Unsatisfiable -> {
                baseHeaders["Content-Range"] = "bytes */$total"
                WebResourceResponse(mime, null, 416, "Range Not Satisfiable", baseHeaders, null)
            }
            is MediaRange.Result.Slice -> {
                // Both ends of the slice are inclusive. For example, a slice from 100 to 199 of a
                // 5000-byte file gives a length of 100 and the header `bytes 100-199/5000`.
                val length = range.last - range.first + 1
                baseHeaders["Content-Range"] = "bytes ${range.first}-${range.last}/$total"
                baseHeaders["Content-Length"] = length.toString()
                WebResourceResponse(
                    mime, null, 206, "Partial Content",
                    baseHeaders, sliceStream(file, range.first, length),
                )
            }
            is MediaRange.Result.Full -> {
                baseHeaders["Content-Length"] = total.toString()
                // With no usable range, the whole file is streamed with status 200.
                WebResourceResponse(mime, null, 200, "OK", baseHeaders, FileInputStream(file))
            }
        }
    }

    /** A small uncached response with an empty body. */
    private fun errorResponse(status: Int, reason: String): WebResourceResponse =
        WebResourceResponse(
            "text/plain", null, status, reason,
            mapOf("Cache-Control" to "no-store"),
            ByteArrayInputStream(ByteArray(0)),
        )

    /** A stream over at most [length] bytes of [file], starting at [first]. */
    private fun sliceStream(file: File, first: Long, length: Long): InputStream {
        val raw = FileInputStream(file)
        var toSkip = first
        try {
            // `skip` may advance fewer bytes than asked, so it loops until the offset is reached.
            while (toSkip > 0) {
                val skipped = raw.skip(toSkip)
                // A zero or negative result, for example at end of file, ends the loop so it
                // cannot spin forever.
                if (skipped <= 0) break
                toSkip -= skipped
            }
        } catch (t: Throwable) {
            // Close only on failure; on success the returned stream owns it.
            raw.close()
            throw t
        }
        return object : InputStream() {
            /**
             * Counts the bytes still allowed, so reads stop at the end of the slice even though
             * the file continues.
             */
            private var remaining = length

            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = raw.read()
                if (b >= 0) remaining--
                return b
            }

            override fun read(buf: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                // The request is clamped to `remaining`. The `toInt` is safe because the smaller
                // value is at most `len`.
                val n = raw.read(buf, off, minOf(len.toLong(), remaining).toInt())
                // End of file (-1) is passed through without touching the counter.
                if (n > 0) remaining -= n
                return n
            }

            /**
             * Never reports more than the slice has left, and never a negative value.
             */
            override fun available(): Int =
                minOf(remaining, raw.available().toLong()).coerceAtLeast(0).toInt()

            override fun close() = raw.close()
        }
    }

    /**
     * The extension lookup ignores case. A name with no dot yields an empty extension and falls
     * through to `application/octet-stream`.
     */
    private fun mimeFor(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase()) {
        "mp4", "m4v" -> "video/mp4"
        "webm" -> "video/webm"
        "mkv" -> "video/x-matroska"
        "mov" -> "video/quicktime"
        "3gp" -> "video/3gpp"
        "mp3" -> "audio/mpeg"
        "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "wav" -> "audio/wav"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "svg" -> "image/svg+xml"
        "bmp" -> "image/bmp"
        else -> "application/octet-stream"
    }
}
