package com.fenmedex.player.media

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Environment
import android.os.StatFs
import com.fenmedex.player.data.db.MediaCacheDao
import com.fenmedex.player.data.db.MediaCacheEntity
import com.fenmedex.player.util.Hashing
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Mirrors the envelope's media list into the local store, downloads missing files (validating
 * checksums), evicts least-recently-used files when free space runs low, and answers
 * synchronous "do you have X?" / "give me X's local path" queries — instantly or not at all,
 * never blocking on network.
 */
class MediaCacheManager(
    context: Context,
    private val dao: MediaCacheDao,
) {
    interface Listener {
        /** A media id flipped to READY. */
        fun onMediaReady(mediaId: String)

        /** A download for this media id failed permanently. */
        fun onMediaFailed(mediaId: String)

        /** Download URLs were rejected (401/403) — the host should supply a fresh envelope. */
        fun onRefreshNeeded()
    }

    /**
     * Read from IO-dispatcher threads.
     */
    @Volatile
    var listener: Listener? = null

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Among internal storage and mounted app-specific external dirs, the writable one with the
     * largest total capacity; internal storage otherwise.
     */
    val cacheDir: File = resolveCacheDir(appContext).also { it.mkdirs() }

    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val downloading = AtomicBoolean(false)

    /** Set by every kick, so a kick that lands while the loop is ending runs the loop again. */
    private val kickAgain = AtomicBoolean(false)

    /** Bumped by clearAllBlocking() so an in-flight download never resurrects a cleared cache. */
    private val generation = AtomicLong(0)

    // ---- inbound: envelope -> DB mirror + download queue -------------------------------------

    fun onEnvelope(envelopeJson: String) {
        // Parse and mirror off the caller's thread, then make sure the download loop is running.
        scope.launch {
            // A bad envelope is only logged; downloads still start for rows mirrored earlier.
            runCatching { applyEnvelope(envelopeJson) }
                .onFailure { Timber.e(it, "envelope apply failed") }
            kickDownloads()
        }
    }

    private suspend fun applyEnvelope(envelopeJson: String) {
        val wanted = EnvelopeMedia.parse(envelopeJson)
        for (v in wanted) {
            val existing = dao.get(v.mediaId)
            // The stored file name is kept even when the URL changes, so the cached file is not
            // orphaned.
            val fileName = existing?.fileName
                ?: EnvelopeMedia.fileNameFor(v.mediaId, v.url)
            // READY survives only while the file is still on disk. A changed checksum always
            // re-queues the row.
            val state = when {
                // Already have a verified file with the same checksum — no re-download.
                existing?.state == "READY" &&
                    EnvelopeMedia.checksumsMatch(existing.checksum, v.checksum) &&
                    File(cacheDir, fileName).exists() -> "READY"
                // A failure sticks until the checksum changes.
                existing?.state == "FAILED" &&
                    EnvelopeMedia.checksumsMatch(existing.checksum, v.checksum) -> "FAILED"
                else -> "PENDING"
            }
            dao.upsert(
                MediaCacheEntity(
                    mediaId = v.mediaId,
                    checksum = v.checksum,
                    url = v.url,
                    fileName = fileName,
                    sizeBytes = v.sizeBytes,
                    state = state,
                    orderIndex = v.orderIndex,
                    wanted = true,
                    lastUsedAt = existing?.lastUsedAt ?: System.currentTimeMillis(),
                    retryCount = if (state == "FAILED") existing!!.retryCount else 0,
                ),
            )
        }
        // The list passed is never empty; an envelope with no media substitutes a single sentinel
        // id instead.
        dao.unwantExcept(wanted.map { it.mediaId }.ifEmpty { listOf("∅") })
    }

    private fun kickDownloads() {
        // Only one loop runs at a time; a kick while one is active returns at once, and the loop
        // runs again when it ends.
        kickAgain.set(true)
        if (!downloading.compareAndSet(false, true)) return
        kickAgain.set(false)
        // The generation is captured before launch, so a clearAllBlocking() between kick and start
        // makes the loop exit without taking a row.
        val gen = generation.get()
        scope.launch {
            try {
                downloadLoop(gen)
            } finally {
                downloading.set(false)
                if (kickAgain.get()) kickDownloads()
            }
        }
    }

    private suspend fun downloadLoop(gen: Long) {
        var consecutiveNetworkFailures = 0
        while (generation.get() == gen) {
            val next = dao.nextPending() ?: return
            dao.setState(next.mediaId, "DOWNLOADING")
            when (val outcome = download(next, gen)) {
                DownloadResult.SUCCESS -> {
                    consecutiveNetworkFailures = 0
                    dao.setState(next.mediaId, "READY")
                    Timber.i("cache ready: %s", next.mediaId)
                    listener?.onMediaReady(next.mediaId)
                }
                DownloadResult.CHECKSUM_MISMATCH -> {
                    // Corruption may be transient — one retry, then permanent.
                    if (next.retryCount < 1) {
                        dao.setStateAndRetries(next.mediaId, "PENDING", next.retryCount + 1)
                    } else {
                        dao.setState(next.mediaId, "FAILED")
                        Timber.w("cache FAILED (checksum): %s", next.mediaId)
                        listener?.onMediaFailed(next.mediaId)
                    }
                }
                DownloadResult.AUTH_EXPIRED -> {
                    // 401/403: the download URLs are likely stale — keep the item pending,
                    // ask for a fresh envelope and pause the loop.
                    dao.setState(next.mediaId, "PENDING")
                    requestRefreshThrottled()
                    return
                }
                DownloadResult.STORAGE_FULL -> {
                    dao.setState(next.mediaId, "FAILED")
                    Timber.w("cache FAILED (storage full): %s", next.mediaId)
                    listener?.onMediaFailed(next.mediaId)
                }
                DownloadResult.FATAL_HTTP -> {
                    // Other hard HTTP status: finite, never ask-to-refresh.
                    dao.setState(next.mediaId, "FAILED")
                    Timber.w("cache FAILED (http): %s", next.mediaId)
                    listener?.onMediaFailed(next.mediaId)
                }
                DownloadResult.NETWORK -> {
                    // Transient transport trouble — keep it pending. Backoff grows with the
                    // consecutive failure count (30s -> 5 min cap).
                    // The retry count is the checksum retry's alone, so it is left as it is.
                    dao.setState(next.mediaId, "PENDING")
                    consecutiveNetworkFailures++
                    val backoffMs = minOf(30_000L * (1 shl minOf(consecutiveNetworkFailures - 1, 4)), 300_000L)
                    Timber.w(
                        "download could not reach storage (try %d) — next try in %ds: %s",
                        consecutiveNetworkFailures, backoffMs / 1000, next.mediaId,
                    )
                    delay(backoffMs)
                }
                // The finally in kickDownloads clears the running flag.
                DownloadResult.ABORTED -> return // cache cleared mid-download; leave the new gen's loop to run
                is DownloadResult.Unexpected -> {
                    // Unexpected failure — keep it PENDING and pause before moving on.
                    Timber.e(outcome.error, "unexpected download failure: %s", next.mediaId)
                    dao.setState(next.mediaId, "PENDING")
                    delay(30_000)
                }
            }
        }
    }

    private sealed interface DownloadResult {
        data object SUCCESS : DownloadResult
        data object CHECKSUM_MISMATCH : DownloadResult
        data object NETWORK : DownloadResult
        data object STORAGE_FULL : DownloadResult
        data object AUTH_EXPIRED : DownloadResult
        data object FATAL_HTTP : DownloadResult
        data object ABORTED : DownloadResult

        /** Catch-all so no surprise can terminate the download loop. */
        data class Unexpected(val error: Throwable) : DownloadResult
    }

    private suspend fun download(row: MediaCacheEntity, gen: Long): DownloadResult {
        // Wrapper so no surprise below can escape downloadLoop as an uncaught throwable.
        return try {
            evictForSpace(row.sizeBytes ?: 0L)
            val free = freeBytes()
            // Example: 800 MiB free and a 400 MiB file leaves 400 MiB, below the 500 MiB reserve,
            // so the download is refused. An unknown size counts as 0, so only the reserve is
            // checked.
            if (free - (row.sizeBytes ?: 0L) < MIN_FREE_BYTES) return DownloadResult.STORAGE_FULL

            val target = File(cacheDir, row.fileName)
            // Resume a partial download when the server honors ranges (206); a 200 restarts
            // from zero.
            val part = File(cacheDir, row.fileName + ".part")
            // File.length() is 0 when no .part exists, so a fresh download sends no Range header.
            var resumeFrom = part.length()
            val request = Request.Builder().url(row.url).apply {
                if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
            }.build()
            client.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403) return DownloadResult.AUTH_EXPIRED
                if (response.code == 416) {
                    // Range not satisfiable: drop the part file.
                    part.delete()
                    // With the part gone, the next attempt sends no Range header.
                    return DownloadResult.NETWORK // retry from zero next pass
                }
                if (response.code == 200) {
                    part.delete() // server ignored the Range header — start clean
                    resumeFrom = 0L
                } else if (response.code != 206) {
                    if (response.code in 500..599) return DownloadResult.NETWORK
                    if (!response.isSuccessful) return DownloadResult.FATAL_HTTP
                }
                // A missing body is retried like a transport failure.
                val body = response.body ?: return DownloadResult.NETWORK
                // Append only when resuming. After a 200 the part is truncated and rewritten.
                FileOutputStream(part, resumeFrom > 0).use { out ->
                    val input = body.byteStream()
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // The check runs once per 64 KiB chunk, so a clear stops a transfer within
                        // one buffer.
                        if (generation.get() != gen) return DownloadResult.ABORTED
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                    }
                }
            }
            // Verify the whole assembled file against the envelope's checksum, when it carried one.
            val expected = EnvelopeMedia.normalizeChecksum(row.checksum)
            // The hash is taken on the .part before the rename, so target only ever holds verified
            // bytes. A null expected checksum skips verification.
            if (expected != null && Hashing.sha256(part) != expected) {
                part.delete() // resuming a poisoned part would fail forever
                return DownloadResult.CHECKSUM_MISMATCH
            }
            // The rename can fail when target already exists, so delete it and try once more.
            if (!part.renameTo(target)) {
                target.delete()
                if (!part.renameTo(target)) {
                    part.delete()
                    return DownloadResult.Unexpected(IOException("rename failed for ${row.fileName}"))
                }
            }
            // A clear that came after the last chunk check takes this file with it.
            if (generation.get() != gen) { target.delete(); return DownloadResult.ABORTED }
            DownloadResult.SUCCESS
        } catch (e: IOException) {
            DownloadResult.NETWORK
        } catch (e: Throwable) {
            DownloadResult.Unexpected(e)
        }
    }

    // ---- synchronous queries (instant or not yet) ---------------------------------------------

    /** URL under [pageOrigin] for the media if its file is cached, else null. */
    fun getLocalUrlBlocking(mediaId: String, pageOrigin: String): String? {
        val row = dao.getBlocking(mediaId) ?: return null
        val file = File(cacheDir, row.fileName)
        if (!file.exists()) {
            // READY row whose file is gone -> re-queue it, never serve
            if (row.state == "READY") {
                // The query never waits; the re-queue runs on the IO scope.
                scope.launch {
                    dao.setState(mediaId, "PENDING")
                    kickDownloads()
                }
            }
            return null
        }
        // Stamps the use time that applyEnvelope carries into lastUsedAt.
        dao.touchBlocking(mediaId, System.currentTimeMillis()) // LRU touch
        // Cache-buster: the URL changes whenever the file's mtime or size changes, so an HTTP
        // cache can't serve stale bytes for the same media id.
        return "$pageOrigin/media/${row.fileName}?v=${file.lastModified()}-${file.length()}"
    }

    /**
     * Retire every cached byte: empty the index, delete the files, and bump the generation so
     * any in-flight download for the old set is discarded.
     */
    fun clearAllBlocking() {
        // Bump the generation before emptying the index, so a running loop stops at its next chunk
        // or loop check and never marks an old row READY.
        generation.incrementAndGet()
        // Blocks the caller until the index is empty.
        runBlocking { dao.clearAll() }
        // Also delete files the index doesn't track, such as .part partials.
        cacheDir.listFiles()?.forEach { it.delete() }
        Timber.i("media cache cleared by command")
    }

    /** The cache state for a media id: ready, failed, pending or unknown. */
    fun stateBlocking(mediaId: String): String {
        val row = dao.getBlocking(mediaId) ?: return "unknown"
        return when {
            // The file's existence wins over row state, so a PENDING row whose file is on disk
            // reports "ready".
            File(cacheDir, row.fileName).exists() -> "ready"
            row.state == "FAILED" -> "failed"
            else -> "pending" // PENDING/DOWNLOADING
        }
    }

    /** The on-disk file for a cached media id (null if not cached). */
    fun readyFileBlocking(mediaId: String): File? {
        val row = dao.getBlocking(mediaId) ?: return null
        val file = File(cacheDir, row.fileName)
        if (!file.exists()) return null
        dao.touchBlocking(mediaId, System.currentTimeMillis())
        return file
    }

    // ---- eviction ------------------------------------------------------------------------------

    private fun isRemovableDir(dir: File): Boolean =
        runCatching { Environment.isExternalStorageRemovable(dir) }.getOrDefault(false)

    private suspend fun evictForSpace(incomingBytes: Long) {
        var free = freeBytes()
        if (free - incomingBytes >= MIN_FREE_BYTES) return
        for (candidate in dao.evictionCandidates()) {
            File(cacheDir, candidate.fileName).delete()
            dao.delete(candidate.mediaId)
            Timber.i("evicted %s (LRU)", candidate.mediaId)
            // Free space is re-read after each deletion and eviction stops as soon as the reserve
            // is met. If candidates run out, download() re-checks and returns STORAGE_FULL.
            free = freeBytes()
            if (free - incomingBytes >= MIN_FREE_BYTES) return
        }
    }

    /** An unreadable StatFs counts as plenty of space, so a failed probe never blocks downloads. */
    private fun freeBytes(): Long = runCatching {
        // With Long.MAX_VALUE, free - incomingBytes cannot overflow for a non-negative size.
        StatFs(cacheDir.absolutePath).availableBytes
    }.getOrDefault(Long.MAX_VALUE)

    private val lastRefreshRequestMs = AtomicLong(0)

    private fun requestRefreshThrottled() {
        val now = System.currentTimeMillis()
        val previous = lastRefreshRequestMs.get()
        // Ask at most once per cooldown window.
        if (now - previous > REFRESH_COOLDOWN_MS && lastRefreshRequestMs.compareAndSet(previous, now)) {
            listener?.onRefreshNeeded()
        }
    }

    // ---- heartbeat extras ----------------------------------------------------------------------

    fun heartbeatExtrasJson(): String {
        val freeMb = freeBytes() / (1024 * 1024)
        val rssi = wifiRssiOrNull()
        return buildJsonObject {
            put("platform", "android")
            put("storage_free_mb", freeMb)
            put("storage_removable", isRemovableDir(cacheDir))
            // The key is omitted when not on Wi-Fi or the RSSI is invalid.
            if (rssi != null) put("wifi_signal", rssi)
            put("cache", buildJsonObject {
                put("items_ready", dao.countReadyBlocking())
                put("items_pending", dao.countPendingBlocking())
                put("items_failed", dao.countFailedBlocking())
            })
        }.toString()
    }

    private fun wifiRssiOrNull(): Int? = runCatching {
        // WifiManager.getConnectionInfo() is deprecated but still used here to read the RSSI.
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wm.connectionInfo?.rssi?.takeIf { it != INVALID_RSSI }
        } else null
    }.getOrNull()

    private companion object {
        const val MIN_FREE_BYTES = 524_288_000L
        /** WifiInfo's (hidden) value for an RSSI that could not be read. */
        const val INVALID_RSSI = -127
        // 5 minutes = 300,000 ms.
        const val REFRESH_COOLDOWN_MS = 5 * 60 * 1000L

        /**
         * Pick a cache dir: among internal storage and the mounted app-specific external dirs,
         * the writable one with the largest total capacity. Internal storage is the fallback.
         */
        fun resolveCacheDir(context: Context): File {
            val candidates = mutableListOf(File(context.filesDir, "media-cache"))
            // Mounted app-specific external volumes, if any.
            runCatching {
                candidates += context.getExternalFilesDirs(null)
                    .filterNotNull()
                    .filter { Environment.getExternalStorageState(it) ==
                        Environment.MEDIA_MOUNTED }
                    .map { File(it, "media-cache") }
            }
            // mkdirs() may already have succeeded, so the dir itself is checked instead of its
            // result.
            val viable = candidates.filter { dir ->
                runCatching {
                    dir.mkdirs()
                    dir.isDirectory && dir.canWrite()
                }.getOrDefault(false)
            }
            // A failed StatFs ranks a dir as 0 bytes. With no viable dir, internal storage is used
            // even if it is not writable.
            val chosen = viable.maxByOrNull {
                runCatching { StatFs(it.absolutePath).totalBytes }.getOrDefault(0L)
            } ?: candidates[0]
            runCatching {
                // The divisor is 1 GiB.
                val totalGb = StatFs(chosen.absolutePath).totalBytes / 1_073_741_824.0
                Timber.i(
                    "media cache on %s (%.1f GB total, removable=%s)",
                    chosen.absolutePath, totalGb,
                    Environment.isExternalStorageRemovable(chosen),
                )
            }
            return chosen
        }
    }
}
