/*
 * Drives PlayerApp's media cache with JSON envelopes and watches two things: the listener events
 * it fires and the rows it keeps in the app's database. Each envelope lists items whose URLs point
 * at the dashboard, which serves, throttles or fails each file. Downloads finish in the
 * background, so every check waits on events or rows. The cases cover row states (PENDING, READY,
 * FAILED, wanted), checksum retries, a refresh on 401, a clear in the middle of a download,
 * backoff after a server error and resuming a partial file.
 */
package com.fenmedex.player

import com.fenmedex.player.data.db.MediaCacheEntity
import com.fenmedex.player.media.MediaCacheManager
import com.fenmedex.player.util.Hashing
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Jobs 9 and 10: PlayerApp's media cache mirrors envelopes into its database and downloads from the dashboard. */
class MediaCacheTest : AppHost() {

    /**
     * Copy-on-write, so callbacks can append while the test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * A getter, so every use reads app.mediaCache as it is at that moment.
     */
    private val cache get() = app.mediaCache

    @Before
    fun listen() {
        diskWithSpace()
        // Each callback appends a tagged string such as "ready:good", so tests can count events
        // per item.
        cache.listener = object : MediaCacheManager.Listener {
            override fun onMediaReady(mediaId: String) { events += "ready:$mediaId" }
            override fun onMediaFailed(mediaId: String) { events += "failed:$mediaId" }
            override fun onRefreshNeeded() { events += "refresh" }
        }
    }

    /**
     * Writes the bytes to a temp file so that the same Hashing.sha256 the app uses gives the
     * expected checksum.
     */
    private fun sha(bytes: ByteArray) = Hashing.sha256(File.createTempFile("media", "").apply { writeBytes(bytes) })

    /**
     * A null checksum leaves the key out entirely; item c below then becomes ready on whatever
     * bytes are served.
     */
    private fun item(id: String, checksum: String?) =
        """{"kind":"video","media_id":"$id","url":"${dashboard.mediaUrl("$id.mp4")}"${checksum?.let { ""","checksum":"$it"""" } ?: ""}}"""

    private fun envelope(vararg items: String) = """{"zones":{"main":{"items":[${items.joinToString(",")}]}}}"""

    /**
     * runBlocking lets the test call the DAO from its own thread; keying by mediaId allows lookups
     * like rows()["bad"].
     */
    private fun rows(): Map<String, MediaCacheEntity> = runBlocking { app.database.mediaCacheDao().all() }.associateBy { it.mediaId }

    private fun count(event: String) = events.count { it == event }

    @Test
    fun envelopeRowsFollowTheirFilesAndChecksums() {
        val good = ByteArray(3000) { 1 }
        dashboard.putMedia("good.mp4", good)
        dashboard.putMedia("bad.mp4", ByteArray(10))
        dashboard.putMedia("c.mp4", ByteArray(5))
        // Sixty-four zeros will not match the hash of the ten bytes served for bad.
        cache.onEnvelope(envelope(item("good", sha(good)), item("bad", "0".repeat(64))))
        assertTrue(waitFor { "failed:bad" in events && "ready:good" in events })
        // A bad checksum is tried twice, then sticks as FAILED.
        assertEquals("FAILED", rows()["bad"]!!.state)
        // retryCount holds the one retry, not the first try.
        assertEquals(1, rows()["bad"]!!.retryCount)
        assertEquals("READY", rows()["good"]!!.state)

        // The same envelope again (with one more item): READY and FAILED stay, nothing is fetched again.
        cache.onEnvelope(envelope(item("good", sha(good)), item("bad", "0".repeat(64)), item("c", null)))
        assertTrue(waitFor { "ready:c" in events })
        assertEquals(1, count("ready:good"))
        assertEquals(1, count("failed:bad"))

        // READY without its file, and FAILED with a new checksum, are queued again.
        File(cache.cacheDir, "good.mp4").delete()
        // bad's checksum changes from 64 zeros to 64 ones, which counts as new and queues it
        // again; it fails again, since neither matches.
        cache.onEnvelope(envelope(item("good", sha(good)), item("bad", "1".repeat(64))))
        assertTrue(waitFor { count("ready:good") == 2 && count("failed:bad") == 2 })

        // Rows the envelope no longer names are unwanted.
        cache.onEnvelope(envelope(item("bad", "1".repeat(64))))
        // wanted changes in the background, hence the wait; c already fell out of the envelope one
        // step earlier.
        assertTrue(waitFor { rows()["good"]?.wanted == false })
        assertFalse(rows()["c"]!!.wanted)
        assertTrue(rows()["bad"]!!.wanted)
    }

    @Test
    fun rejectedDownloadAsksForAFreshEnvelope() {
        // 401 and 404 end differently: x, refused with 401, asks for a fresh envelope, while y
        // fails.
        dashboard.failMedia("x.mp4", 401)
        dashboard.failMedia("y.mp4", 404)
        // y comes first in the envelope, and the exact list below expects its failure before the
        // refresh.
        cache.onEnvelope(envelope(item("y", null), item("x", null)))
        assertTrue(waitFor { "refresh" in events })
        // x is not marked FAILED; the refresh is the only thing its 401 triggers.
        assertEquals("PENDING", rows()["x"]!!.state)
        // Other hard HTTP errors fail the item without a refresh.
        assertEquals("FAILED", rows()["y"]!!.state)
        assertEquals(listOf("failed:y", "refresh"), events)
    }

    @Test
    fun envelopeAfterAClearMidDownloadIsFetched() {
        // A megabyte at 100_000 bytes per second takes about ten seconds, long enough to clear in
        // the middle.
        dashboard.putMedia("slow.mp4", ByteArray(1_000_000), bytesPerSecond = 100_000)
        dashboard.putMedia("next.mp4", ByteArray(10))
        cache.onEnvelope(envelope(item("slow", null)))
        // A non-empty .part file shows the download is under way.
        assertTrue(waitFor { File(cache.cacheDir, "slow.mp4.part").length() > 0 })
        cache.clearAllBlocking()
        // next becoming ready shows the cache still fetches after the cancelled download.
        cache.onEnvelope(envelope(item("next", null)))
        assertTrue(waitFor { "ready:next" in events })
    }

    @Test
    fun corruptTransferAfterANetworkFailureIsStillRetriedOnce() {
        dashboard.failMedia("n.mp4", 500)
        cache.onEnvelope(envelope(item("n", "0".repeat(64))))
        // mediaRequests counts requests per file, so 1 means the 500 has been served and the
        // backoff has begun.
        assertTrue(waitFor { dashboard.mediaRequests["n.mp4"] == 1 })
        dashboard.putMedia("n.mp4", ByteArray(10))
        // The 500 backs off 30 s; then the corrupt file is fetched twice before the item fails.
        assertTrue(waitFor(45_000) { "failed:n" in events })
        // Three requests: the 500, then two corrupt transfers, so the network failure did not use
        // up the checksum retry.
        assertEquals(3, dashboard.mediaRequests["n.mp4"])
    }

    @Test
    fun partialDownloadIsResumed() {
        // it % 251 gives 0, 1, …, 250, 0, …, so bytes taken from the wrong offset change the hash.
        val whole = ByteArray(200_000) { (it % 251).toByte() }
        // The part already on disk holds the first bytes; the dashboard's copy differs there, so
        // only a resumed (206) download can match the checksum.
        File(cache.cacheDir, "r.mp4.part").writeBytes(whole.copyOf(1000))
        dashboard.putMedia("r.mp4", ByteArray(1000) + whole.copyOfRange(1000, whole.size))
        // Only the local part plus the dashboard's bytes from offset 1000 add up to whole, so
        // matching sha(whole) needs a Range request starting at the part's length.
        cache.onEnvelope(envelope(item("r", sha(whole))))
        assertTrue(waitFor { "ready:r" in events })
        // The finished file is named r.mp4, from the id and the URL's extension.
        assertTrue(File(cache.cacheDir, "r.mp4").readBytes().contentEquals(whole))
    }
}
