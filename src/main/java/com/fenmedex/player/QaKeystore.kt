package com.fenmedex.player

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.security.ProviderException

/**
 * Debuggable builds only. Reads `files/qa-keystore`; in a non-debuggable build, or when
 * the file can't be read, nothing is simulated.
 *
 * Format: key=value lines — `stall` = ms the store stays down before the first attempt,
 * `fail` = throws before it works, `sync` = open on the calling thread.
 */
class QaKeystore private constructor(
    private val stallMs: Long,
    private val failures: Int,
    val sync: Boolean,
) {

    /** Called at the start of each init attempt: stall before the first, fail until the budget is spent. */
    fun beforeAttempt(attempt: Int) {
        // The stall applies only before attempt 0, never between retries.
        if (attempt == 0 && stallMs > 0) Thread.sleep(stallMs)
        // Example: fail=3 throws on attempts 0, 1, 2, and attempt 3 opens.
        if (attempt < failures) {
            throw ProviderException("qa: simulated Keystore failure ${attempt + 1} of $failures")
        }
    }

    companion object {
        private val NONE = QaKeystore(stallMs = 0, failures = 0, sync = false)

        fun read(context: Context): QaKeystore {
            // In a non-debuggable build the file is never read.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return NONE
            val kv = try {
                File(context.filesDir, "qa-keystore").readLines()
                    .mapNotNull { line ->
                        val parts = line.split('=', limit = 2)
                        // Lines without '=' are skipped. limit = 2 keeps any further '=' inside
                        // the value. A repeated key keeps its last value.
                        if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
                    }.toMap()
            } catch (e: Exception) {
                // A missing or unreadable file disables all simulation.
                return NONE
            }
            return QaKeystore(
                stallMs = kv["stall"]?.toLongOrNull() ?: 0L,
                failures = kv["fail"]?.toIntOrNull() ?: 0,
                sync = kv["sync"] == "1",
            )
        }
    }
}
