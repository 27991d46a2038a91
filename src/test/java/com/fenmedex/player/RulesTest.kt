/*
 * Checks the pure helpers the player relies on, without starting the app. MediaRange turns a Range
 * header and a file length into Full, Slice or Unsatisfiable. EnvelopeMedia gathers the wanted
 * media from an envelope in a fixed order, compares checksums and names cached files.
 * RenderTransform normalises rotation and scale.
 */
package com.fenmedex.player

import com.fenmedex.player.media.EnvelopeMedia
import com.fenmedex.player.util.RenderTransform
import com.fenmedex.player.webbridge.MediaRange
import com.fenmedex.player.webbridge.MediaRange.Result.Full
import com.fenmedex.player.webbridge.MediaRange.Result.Slice
import com.fenmedex.player.webbridge.MediaRange.Result.Unsatisfiable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: Range parsing, envelope media order, checksums, file names, transforms. */
class RulesTest {

    @Test
    fun rangeHeaders() {
        // No header, or a unit other than bytes, serves the whole file.
        assertEquals(Full, MediaRange.parse(null, 1000))
        assertEquals(Full, MediaRange.parse("items=0-1", 1000))
        // A suffix range counts from the end: -200 of 1000 is 800..999, and a suffix longer than
        // the file is clamped to the whole file.
        assertEquals(Slice(800, 999), MediaRange.parse("bytes=-200", 1000))
        assertEquals(Slice(0, 999), MediaRange.parse("bytes=-5000", 1000))
        // The unit is matched regardless of case, and an end past the file is cut to 999.
        assertEquals(Slice(900, 999), MediaRange.parse("Bytes=900-5000", 1000))
        // Only the first of several ranges is served.
        assertEquals(Slice(10, 19), MediaRange.parse("bytes=10-19,30-39", 1000))
        // A reversed range is ignored and the whole file is served; a start at or past the length,
        // or an empty suffix, is unsatisfiable.
        assertEquals(Full, MediaRange.parse("bytes=20-10", 1000))
        assertEquals(Unsatisfiable, MediaRange.parse("bytes=1000-", 1000))
        assertEquals(Unsatisfiable, MediaRange.parse("bytes=-0", 1000))
    }

    @Test
    fun envelopeMediaInPriorityOrder() {
        val envelope = """{
          "layout":{"zones":[{"key":"side"},{"key":"main"},{"key":"ticker"}]},
          "zones":{
            "aside":{"items":[{"kind":"image","media_id":"z","url":"u/z.png"}]},
            "ticker":{"items":[{"kind":"creative","assets":[{"media_id":"t1","url":"u/t1.png"},{"url":"no-id"}]}]},
            "side":{"items":[{"kind":"video","media_id":"s","url":"u/s.mp4","checksum":"SHA256:AB","size_bytes":12}]},
            "main":{"poster":{"media_id":"p","url":"u/p.jpg"},
                    "items":[{"kind":"video","media_id":"m","url":"u/m.mp4","companion":{"items":[{"kind":"image","media_id":"c","url":"u/c.png"}]}},
                             {"kind":"text","media_id":"ignored","url":"u/x"}, 7]}},
          "schedule":{"entries":[{"zone_overrides":{"main":{"items":[{"kind":"image","media_id":"o","url":"u/o.png"}]}}}]},
          "fallback":{"items":[{"kind":"image","media_id":"s","url":"u/s2.mp4","checksum":"other"}]},
          "evergreen":{"media_id":"e","url":"u/e.png"}}"""
        val wanted = EnvelopeMedia.parse(envelope)
        // main comes first (poster, its video, then the companion), then the layout's other zones
        // in order (side, ticker), then the unlisted aside, the schedule override and evergreen;
        // the fallback's s is already counted. The text item, the bare 7 and the asset without
        // media_id yield nothing.
        assertEquals(listOf("p", "m", "c", "s", "t1", "z", "o", "e"), wanted.map { it.mediaId })
        // orderIndex is just the position in that list, 0 to 7.
        assertEquals((0..7).toList(), wanted.map { it.orderIndex })
        val s = wanted.first { it.mediaId == "s" }
        // A later occurrence replaces only the URL.
        assertEquals(EnvelopeMedia.Wanted("s", "u/s2.mp4", "SHA256:AB", 12, 3), s)
        // A top-level array gives an empty list rather than an error.
        assertEquals(emptyList<EnvelopeMedia.Wanted>(), EnvelopeMedia.parse("[1]"))
    }

    @Test
    fun checksumsAndFileNames() {
        // Comparison trims, ignores case and drops a sha256: prefix; a null first argument matches
        // even a blank second, but a null second never matches a given first.
        assertTrue(EnvelopeMedia.checksumsMatch(" sha256:ABC ", "abc"))
        assertTrue(EnvelopeMedia.checksumsMatch(null, " "))
        assertFalse(EnvelopeMedia.checksumsMatch("abc", null))
        // The id's slash becomes _ and the URL's extension is kept in lower case, without query or
        // fragment.
        assertEquals("a_b.mp4", EnvelopeMedia.fileNameFor("a/b", "https://x/clip.MP4?v=2.1#t"))
        // An extension that is too long, or none at all, falls back to .bin.
        assertEquals("id.bin", EnvelopeMedia.fileNameFor("id", "https://x/clip.longext"))
        assertEquals("id.bin", EnvelopeMedia.fileNameFor("id", "https://x.y/"))
    }

    @Test
    fun renderTransformDefaults() {
        // Missing values mean no rotation and scale 1.
        assertEquals(RenderTransform(0, 1f), RenderTransform.from(null, null))
        // -90 wraps to 270 and 50 percent becomes 0.5.
        assertEquals(RenderTransform(270, 0.5f), RenderTransform.from(-90, 50))
    }
}
