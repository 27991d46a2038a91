package com.fenmedex.player.util

import android.os.SystemClock

/**
 * Process-wide liveness state shared by the WebView bridge, the video bridge, the activity and
 * the watchdog service.
 */
object PlayerRuntime {

    /** True between the activity's onResume and onPause. */
    @Volatile var activityInForeground = false

    /** Set while an activity lives: rebuilds its WebView. Null when none is alive. */
    @Volatile var webViewReloadRequester: (() -> Unit)? = null

    /** The zone whose playhead [videoPositionMs] holds, or null when no clip is active. */
    @Volatile var videoZone: String? = null

    /** The active clip's playhead in ms, -1 when none. */
    @Volatile var videoPositionMs = -1L

    /** The last status the bundle pushed. */
    @Volatile var lastStatus: String? = null
        private set

    /** elapsedRealtime of the last tick; the process start counts as one. */
    @Volatile private var lastTickAt = SystemClock.elapsedRealtime()

    fun setLastStatus(status: String?) { lastStatus = status }

    fun tick() { lastTickAt = SystemClock.elapsedRealtime() }

    fun msSinceLastTick(): Long = SystemClock.elapsedRealtime() - lastTickAt
}
