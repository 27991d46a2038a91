package com.fenmedex.player.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import androidx.media3.ui.PlayerView
import com.fenmedex.player.data.CredentialStore
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Captures the player window and uploads it as a compressed JPEG.
 *
 * The window is copied with PixelCopy; when the PlayerView renders its
 * video on a SurfaceView, that surface is copied separately and drawn
 * on top of the window frame.
 *
 * Upload path:
 *   1. POST /screens/{id}/screenshot → presigned upload URL + key
 *   2. PUT JPEG bytes to the URL
 *   3. POST /screens/{id}/screenshot/complete with the key
 */
object ScreenshotUploader {

    private const val MAX_WIDTH = 1280
    private const val JPEG_QUALITY = 70

    // Single-threaded executor: uploads never overlap, and the work is
    // off the main thread so a wedged PUT doesn't block UI rendering.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "dd-screenshot") }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Extra fields in the presign response are ignored. Only upload_url and key are read.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Capture the given Activity's window and upload as JPEG.
     *
     * @param activity caller's Activity — screenshot captures this window only
     * @param playerView the ExoPlayer's PlayerView (null if no video-on-screen)
     * @param credentials paired screen's token + screen id
     * @param onResult called with success/failure + message; capture failures
     *   are reported on the calling or main thread, upload results on the io executor
     */
    fun capture(
        activity: Activity,
        playerView: PlayerView?,
        credentials: CredentialStore,
        onResult: (Boolean, String) -> Unit,
    ) {
        // PixelCopy.request for a Window needs API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            onResult(false, "screenshot needs Android 8+ (PixelCopy)")
            return
        }
        val window = activity.window
        val decor = window.decorView
        val w = decor.width
        val h = decor.height
        // Bitmap.createBitmap throws on a zero dimension, so an unmeasured window is rejected
        // here.
        if (w <= 0 || h <= 0) {
            onResult(false, "window not laid out"); return
        }
        // Both PixelCopy listeners run on the main looper, so view queries like
        // getLocationInWindow happen on the UI thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val base = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

        // Copy the whole window first; the video surface is composited
        // on top of it afterwards.
        try {
            PixelCopy.request(window, base, { result ->
                if (result != PixelCopy.SUCCESS) {
                    onResult(false, "PixelCopy failed ($result)"); return@request
                }
                // Second pass: overlay the video surface on top so a
                // PixelCopy'd window frame (which drops the video)
                // still shows video content in the screenshot.
                val playerSv = playerView?.takeIf { it.isShown }?.videoSurfaceView as? SurfaceView
                // A zero-sized surface would fail Bitmap.createBitmap, so the window frame alone
                // is sent instead.
                if (playerSv != null && playerSv.width > 0 && playerSv.height > 0) {
                    val surface = playerSv.holder.surface
                    if (surface != null && surface.isValid) {
                        val vw = playerSv.width
                        val vh = playerSv.height
                        val video = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888)
                        try {
                            PixelCopy.request(
                                playerSv, video,
                                PixelCopy.OnPixelCopyFinishedListener { r2 ->
                                    if (r2 == PixelCopy.SUCCESS) {
                                        val loc = IntArray(2)
                                        // The base bitmap is window-sized, so the window offset
                                        // puts the video where it sits on screen.
                                        playerSv.getLocationInWindow(loc)
                                        val canvas = Canvas(base)
                                        canvas.drawBitmap(
                                            video, loc[0].toFloat(), loc[1].toFloat(), null,
                                        )
                                    }
                                    // Only the video bitmap is freed here. The base bitmap now
                                    // belongs to the io task, which recycles it after compressing.
                                    video.recycle()
                                    // The upload goes ahead even if the video copy failed. In that
                                    // case it uses the window frame alone.
                                    io.execute { compressAndUpload(base, credentials, onResult) }
                                },
                                mainHandler,
                            )
                            // Returning here skips the window-only upload below, because the
                            // nested listener schedules the upload itself. If the second request
                            // throws, control falls through and the window frame is sent without
                            // video.
                            return@request
                        } catch (t: Throwable) {
                            Timber.w(t, "video surface copy failed — shipping window frame")
                        }
                    }
                }
                io.execute { compressAndUpload(base, credentials, onResult) }
            }, mainHandler)
        } catch (t: Throwable) {
            // This catches exceptions thrown synchronously by PixelCopy.request, so the result is
            // reported on the calling thread.
            onResult(false, "capture error: ${t.message}")
        }
    }

    private fun compressAndUpload(
        full: Bitmap,
        credentials: CredentialStore,
        onResult: (Boolean, String) -> Unit,
    ) {
        try {
            val auth = credentials.authHeader()
            val screenId = credentials.screenId
            if (auth == null || screenId == null) {
                onResult(false, "not paired"); return
            }
            // Trimming the trailing slash avoids a double slash when paths are appended.
            val base = credentials.apiBase.trimEnd('/')

            // Downscale so the upload stays small. Keep aspect.
            val compressed: Bitmap =
                if (full.width > MAX_WIDTH) {
                    // Only the width is capped. For example, 2560x1440 gives a ratio of 0.5, so
                    // the upload is 1280x720.
                    val ratio = MAX_WIDTH.toFloat() / full.width
                    Bitmap.createScaledBitmap(
                        full, MAX_WIDTH, (full.height * ratio).toInt(), true,
                    )
                } else full

            val bytes = ByteArrayOutputStream().use { out ->
                compressed.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
                out.toByteArray()
            }
            // The identity check stops the same bitmap being recycled twice when no downscale
            // happened.
            if (compressed !== full) compressed.recycle()
            full.recycle()

            // 1. Presign
            val presignReq = Request.Builder()
                .url("$base/screens/$screenId/screenshot")
                .header("Authorization", auth)
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()
            val (uploadUrl, key) = client.newCall(presignReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // This returns from compressAndUpload, not just the lambda. use closes the
                    // response first, and onResult is called exactly once.
                    onResult(false, "presign failed (${resp.code})"); return
                }
                val body = resp.body!!.string()
                val obj = json.parseToJsonElement(body).jsonObject
                val url = obj["upload_url"]?.jsonPrimitive?.content
                    ?: run { onResult(false, "presign response malformed"); return }
                val k = obj["key"]?.jsonPrimitive?.content
                    ?: run { onResult(false, "presign response malformed"); return }
                url to k
            }

            // 2. Upload the JPEG to the presigned URL
            val put = Request.Builder()
                .url(uploadUrl)
                .put(bytes.toRequestBody("image/jpeg".toMediaType()))
                .build()
            client.newCall(put).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The PUT has no Authorization header. The presigned URL carries its own
                    // authorization.
                    onResult(false, "upload failed (${resp.code})"); return
                }
            }

            // 3. Confirm the upload with its key
            val confirm = buildJsonObject { put("key", key) }
            val confReq = Request.Builder()
                .url("$base/screens/$screenId/screenshot/complete")
                .header("Authorization", auth)
                .post(confirm.toString().toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(confReq).execute().use { resp ->
                if (!resp.isSuccessful) {
                    onResult(false, "complete failed (${resp.code})"); return
                }
            }
            // Sizes are floored to whole KB, so 1536 bytes shows as 1 KB.
            Timber.i("screenshot uploaded: %s (%d KB)", key, bytes.size / 1024)
            onResult(true, "uploaded ${bytes.size / 1024} KB")
        } catch (t: Throwable) {
            Timber.w(t, "screenshot upload failed")
            // Any failure after capture, including network errors and malformed JSON, ends here
            // with one failure result.
            onResult(false, "upload error: ${t.message}")
        }
    }
}
