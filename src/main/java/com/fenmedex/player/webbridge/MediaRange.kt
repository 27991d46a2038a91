package com.fenmedex.player.webbridge

/**
 * HTTP Range request parsing (RFC 7233 §2.1).
 *
 * Honours single-range `Range: bytes=` requests. Multi-range
 * (`bytes=a-b,c-d`) is collapsed to the FIRST range.
 */
object MediaRange {

    /**
     * The requested byte window or a sentinel describing why none applies.
     * [first]/[last] are BOTH INCLUSIVE, per HTTP Range semantics.
     */
    sealed interface Result {
        /** No usable Range header — serve the whole body. */
        data object Full : Result

        /** Serve bytes [first]..[last] (inclusive). */
        data class Slice(val first: Long, val last: Long) : Result

        /** Structurally valid but unsatisfiable for this [fileLength]. */
        data object Unsatisfiable : Result
    }

    /**
     * Parse [rangeHeader] against a resource of [fileLength] bytes.
     *
     * @param rangeHeader raw `Range` header value, e.g. `bytes=0-1023`,
     *   `bytes=500-`, `bytes=-200`. Null / malformed → [Result.Full].
     * @param fileLength total byte length of the resource.
     */
    fun parse(rangeHeader: String?, fileLength: Long): Result {
        if (rangeHeader == null) return Result.Full
        val header = rangeHeader.trim()
        // Must be a bytes unit; anything else is not a range we can honour.
        if (!header.startsWith("bytes=", ignoreCase = true)) return Result.Full

        // Strips six characters by length, so a mixed-case `Bytes=` prefix is removed too.
        val specPart = header.substring("bytes=".length)
        // Only the FIRST range of a multi-range request is honoured.
        val firstRange = specPart.substringBefore(',').trim()
        val dash = firstRange.indexOf('-')
        if (dash < 0) return Result.Full

        val startStr = firstRange.substring(0, dash).trim()
        val endStr = firstRange.substring(dash + 1).trim()

        // Suffix range: `-N` → the final N bytes.
        if (startStr.isEmpty()) {
            val suffixLen = endStr.toLongOrNull() ?: return Result.Full
            if (suffixLen <= 0L) return Result.Unsatisfiable
            if (fileLength <= 0L) return Result.Unsatisfiable
            // For fileLength 1000, `bytes=-200` gives 800..999; a suffix longer than the file
            // clamps first to 0, so the whole file is served as a slice.
            val first = (fileLength - suffixLen).coerceAtLeast(0L)
            return Result.Slice(first, fileLength - 1L)
        }

        val first = startStr.toLongOrNull() ?: return Result.Full
        if (first < 0) return Result.Full
        // This also makes every range unsatisfiable on an empty resource, because any first of 0
        // or more fails this check.
        if (first >= fileLength) return Result.Unsatisfiable

        // Open-ended `start-` runs to EOF; otherwise clamp end to the last byte.
        val last = if (endStr.isEmpty()) {
            fileLength - 1L
        } else {
            val e = endStr.toLongOrNull() ?: return Result.Full
            // A reversed range falls back to the full body rather than being reported as
            // unsatisfiable.
            if (e < first) return Result.Full // malformed → ignore the header
            // For fileLength 1000, `bytes=900-5000` yields 900..999.
            e.coerceAtMost(fileLength - 1L)
        }
        return Result.Slice(first, last)
    }
}
