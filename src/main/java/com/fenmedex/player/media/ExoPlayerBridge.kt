package com.fenmedex.player.media

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.widget.ImageView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.fenmedex.player.util.PlayerRuntime
import java.io.File
import timber.log.Timber

/**
 * One ExoPlayer driving one PlayerView, with two modes:
 *
 * • **single clip** — playFile() or playAt(), optionally looping.
 * • **playlist** — playPlaylist(): the whole list on the engine's own queue with
 *   REPEAT_MODE_ALL, so the end of the playlist wraps to its start.
 *
 * `onEnded(zoneKey)` fires when a single clip finishes; its last frame is HELD on
 * screen (the view is not hidden) until the next play or stop() takes the surface
 * away, or HOLD_CAP_MS passes. Playlists never end. Before a clip starts, a still
 * of the glass may be laid over the surface until the clip's first frame is shown.
 */
class ExoPlayerBridge(
    private val context: Context,
    private val playerView: PlayerView,
    /** Single-clip completion. Not fired in playlist mode. */
    private val onEnded: (zoneKey: String) -> Unit,
    /** Codec/decoder or source failure, or a frozen clip. */
    private val onError: (zoneKey: String, errorCode: String) -> Unit,
    /** Playlist mode: the queue advanced to item [index]. */
    private val onItemTransition: (zoneKey: String, index: Int) -> Unit,
    /** The clip's first frame was rendered (not fired while a finished clip is held). */
    private val onFirstFrame: (zoneKey: String) -> Unit,
    /** The still-of-the-glass view — a copy of what is on screen, laid over the
     *  surface until the new clip's first frame is rendered. */
    private val still: ImageView? = null
) {
    private val watchdogHandler = Handler(Looper.getMainLooper())

    private var player: ExoPlayer? = null
    private var activeZone: String? = null

    /** Bumped on every start and stop; a still copy that returns under an older
     *  generation is ignored. */
    private var startGen = 0
    /** The `zoneKey` whose still is being copied right now. */
    private var pendingZone: String? = null
    /** The one still bitmap, reused while its size does not change. */
    private var stillBitmap: Bitmap? = null
    /** elapsedRealtime when the still went up — the log says how long the glass was covered. */
    private var stillOnAt = 0L

    /** The still never outlives STILL_CAP_MS when no first frame arrives. */
    private val dropStill = Runnable { hideStill("no first frame in ${STILL_CAP_MS}ms") }

    /** Takes the still down once the clip's first frame has had time to reach the glass. */
    private val firstFrameIn = Runnable { hideStill("the clip's first frame is on the glass") }

    /** True while a finished single clip's last frame is held on screen. The view is
     *  not hidden on a finished clip, so the last picture stays instead of the
     *  PlayerView's black shutter. */
    private var held = false

    /** Lets a held frame go after HOLD_CAP_MS when no new clip replaced it. */
    private val letGo = Runnable {
        // A new play, stop or release clears held and cancels this timer first, so it only fires
        // on a frame nobody replaced.
        if (held) {
            Timber.w("held clip frame let go by the shell after ${HOLD_CAP_MS}ms — the engine never did")
            held = false
            activeZone = null
            playerView.visibility = View.GONE
        }
    }

    /** Bumped whenever the surface is claimed again; voids a pending slide-away from stop(). */
    private var awayGen = 0

    /** Playlist mode: the engine's queue loops over the whole list. */
    private var playlistMode = false

    // Frozen-video watchdog: if the engine wants to play (ready or buffering) yet its
    // position has not advanced for two consecutive checks, the clip froze — skip it
    // so the zone never parks on one frame. (ENDED is caught by onPlaybackStateChanged.)
    private var lastWatchdogPos = -1L
    private var stalledChecks = 0

    // Playback stops while an emergency overlay is up.
    private var overlayActive = false

    private val watchdog: Runnable = object : Runnable {
        override fun run() {
            val exo = player
            val zone = activeZone
            if (exo != null && zone != null && exo.playWhenReady &&
                (exo.playbackState == Player.STATE_READY || exo.playbackState == Player.STATE_BUFFERING)
            ) {
                val pos = exo.currentPosition
                // The first sample only records the position. Two more equal samples trigger the
                // skip, so a clip must sit still across three checks, about 60–90s at the 30s
                // cadence.
                if (pos == lastWatchdogPos) {
                    stalledChecks++
                    if (stalledChecks >= 2) {
                        Timber.w("frozen-video watchdog: position stuck at ${pos}ms — skipping")
                        stalledChecks = 0
                        lastWatchdogPos = -1L
                        // The last playlist entry, or a single clip, has nothing to skip to, so
                        // the zone is torn down and reported instead.
                        if (playlistMode && exo.hasNextMediaItem()) {
                            // One entry froze; the queue itself is healthy. Same fast
                            // skip as the error path.
                            onError(zone, "VIDEO_FROZEN")
                            exo.seekToNextMediaItem()
                            exo.prepare()
                            exo.playWhenReady = true
                        } else {
                            activeZone = null
                            playlistMode = false
                            playerView.visibility = View.GONE
                            onError(zone, "VIDEO_FROZEN")
                        }
                    }
                } else {
                    stalledChecks = 0
                    lastWatchdogPos = pos
                }
            } else {
                // Paused, idle, ended or no zone resets the count, so time spent paused never
                // counts toward a freeze.
                stalledChecks = 0
                lastWatchdogPos = -1L
            }
            watchdogHandler.postDelayed(this, 30_000)
        }
    }

    /**
     * Publishes the playhead to PlayerRuntime 4×/s while a clip is active, and
     * clears it once none is. It only reads the player.
     */
    private val positionTicker: Runnable = object : Runnable {
        override fun run() {
            val exo = player
            val zone = activeZone
            if (exo != null && zone != null) {
                PlayerRuntime.videoPositionMs = exo.currentPosition
                PlayerRuntime.videoZone = zone
            } else if (PlayerRuntime.videoZone != null) {
                PlayerRuntime.videoPositionMs = -1L
                PlayerRuntime.videoZone = null
            }
            watchdogHandler.postDelayed(this, 250)
        }
    }

    init {
        playerView.useController = false
        // Starts with FIT; fitEdgeToEdge() switches to ZOOM (cover and crop) when
        // the crop needed to cover the surface is at most FILL_MAX_CUT.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // Evaluate the rule whenever the MEASURED surface changes, not just when the
        // decoder reports a new size — a pane that resizes under a steady stream
        // would otherwise keep showing the previous mode's scale.
        playerView.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) player?.videoSize?.let { fitEdgeToEdge(it) }
        }
        // The shutter is what shows while the player transitions; keep it opaque black.
        playerView.setShutterBackgroundColor(0xFF000000.toInt())
        // The first freeze check runs 30s after construction and then re-posts itself every 30s
        // until release().
        watchdogHandler.postDelayed(watchdog, 30_000)
        watchdogHandler.postDelayed(positionTicker, 250)
    }

    private fun ensure(): ExoPlayer {
        player?.let { return it }
        val exo = ExoPlayer.Builder(context).build()
        exo.addListener(object : Player.Listener {
            /** Decoder/source failure → fast skip with a distinct code. In playlist
             *  mode the queue also moves past the bad entry. */
            override fun onPlayerError(error: PlaybackException) {
                Timber.w(error, "ExoPlayer error")
                // No first frame will follow an error, so the still is taken down at once instead
                // of waiting for STILL_CAP_MS.
                hideStill("an error") // nothing is coming
                val zone = activeZone ?: return
                if (playlistMode && exo.hasNextMediaItem()) {
                    onError(zone, error.errorCodeName)
                    exo.seekToNextMediaItem()
                    exo.prepare()
                } else {
                    activeZone = null
                    playlistMode = false
                    playerView.visibility = View.GONE
                    onError(zone, error.errorCodeName)
                }
            }

            /** A single clip ended: hold its last frame on screen, and let it go
             *  after HOLD_CAP_MS if nothing replaces it. */
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Playlist mode uses REPEAT_MODE_ALL, so only a single clip reports an end and is
                // held.
                if (playbackState == Player.STATE_ENDED && !playlistMode) {
                    val zone = activeZone ?: return
                    held = true
                    // Any earlier letGo is removed first, so a held frame always has exactly one
                    // HOLD_CAP_MS timer counting from its latest end.
                    watchdogHandler.removeCallbacks(letGo)
                    watchdogHandler.postDelayed(letGo, HOLD_CAP_MS)
                    onEnded(zone)
                }
            }

            override fun onRenderedFirstFrame() {
                // The first frame is here: the still comes down shortly after it.
                watchdogHandler.removeCallbacks(dropStill)
                watchdogHandler.postDelayed(firstFrameIn, STILL_AFTER_FIRST_FRAME_MS)
                val zone = activeZone ?: return
                // The still timers above run even while held, but a held clip's frame is not
                // reported as a new first frame.
                if (!held) onFirstFrame(zone)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Only automatic advances and seeks are reported. Replacing the list or a repeat
                // wraps nothing new for the caller.
                if (!playlistMode) return
                when (reason) {
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO,
                    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> {
                        val zone = activeZone ?: return
                        onItemTransition(zone, exo.currentMediaItemIndex)
                    }
                    else -> {} // PLAYLIST_CHANGED / REPEAT
                }
            }

            /** Retest the fill on every size change. */
            override fun onVideoSizeChanged(videoSize: VideoSize) = fitEdgeToEdge(videoSize)
        })
        playerView.player = exo
        player = exo
        return exo
    }

    /**
     * ZOOM covers the surface and crops the overflow — but only when that crop is
     * small. The crop is 1 minus the smaller of the two picture-to-screen aspect
     * ratios; at or under FILL_MAX_CUT the clip is zoomed edge to edge, anything
     * worse keeps FIT and shows its whole frame.
     */
    private fun fitEdgeToEdge(size: VideoSize) {
        // pixelWidthHeightRatio turns stored width into display width, so anamorphic clips are
        // judged by their shown shape and not their coded pixels.
        val vw = size.width * size.pixelWidthHeightRatio
        val vh = size.height.toFloat()
        // Before the PlayerView has a size of its own, measure against its parent;
        // with no usable size at all the current mode is kept.
        val box = if (playerView.width > 0 && playerView.height > 0) playerView
                  else playerView.parent as? View
        val sw = box?.width?.toFloat() ?: 0f
        val sh = box?.height?.toFloat() ?: 0f
        // A zero size on either side would make the ratios divide by zero or come out zero, so the
        // current mode is left as it is.
        if (vw <= 0f || vh <= 0f || sw <= 0f || sh <= 0f) return
        val vAspect = vw / vh
        val sAspect = sw / sh
        // Worked example: a 16:9 clip (1.778) on a 16:10 pane (1.6) gives 1 − 1.6/1.778 = 0.10,
        // within FILL_MAX_CUT, so ZOOM. A 4:3 clip (1.333) on 16:9 gives 1 − 0.75 = 0.25, so FIT.
        val cut = 1f - minOf(vAspect / sAspect, sAspect / vAspect)
        val mode = if (cut <= FILL_MAX_CUT) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                   else AspectRatioFrameLayout.RESIZE_MODE_FIT
        if (playerView.resizeMode != mode) playerView.resizeMode = mode
    }

    /** Clear the hold (a new run just claimed the glass), void a pending slide-away
     *  and put the surface back on the glass. */
    private fun unhold() {
        held = false
        watchdogHandler.removeCallbacks(letGo)
        // Bumping awayGen voids both delayed steps of a pending stop(), so a play right after a
        // stop keeps its surface on the glass.
        awayGen++
        if (playerView.translationX != 0f) playerView.translationX = 0f
    }

    /** Single-clip zone (loop = repeat-one). */
    fun playFile(file: File, zoneKey: String, loop: Boolean) = withStill(zoneKey) {
        val exo = ensure()
        unhold()
        activeZone = zoneKey
        playlistMode = false
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        exo.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        exo.prepare()
        // During an emergency the clip is prepared and loaded but stays paused and hidden.
        // setOverlayActive(false) later shows and resumes it.
        exo.playWhenReady = !overlayActive
        playerView.visibility = if (overlayActive) View.GONE else View.VISIBLE
    }

    /**
     * Lays a still of what is on the glass over the surface, then starts the clip
     * under it. Without a still view, before Android 8, during an emergency, with a
     * surface already up, or with a still view not laid out yet, the clip starts
     * straight away.
     */
    private fun withStill(zoneKey: String, start: () -> Unit) {
        startGen++
        val gen = startGen
        pendingZone = null

        val v = still
        val win = (context as? Activity)?.window
        // Checks run in order. v and win are tested first, so the later v.width test and the
        // v!!/win!! below never see null.
        val why = when {
            v == null || win == null -> "no still view"
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> "Android 7"
            overlayActive -> "an emergency is up"
            // A visible surface on the glass is what a copy would capture; a clip
            // after a clip starts without a new still.
            playerView.visibility == View.VISIBLE &&
                playerView.translationX == 0f -> "the surface is already up (a clip after a clip)"
            // The copy is taken off the view's own size, which it can lack.
            v.width <= 0 || v.height <= 0 -> "the glass is not laid out yet"
            else -> null
        }
        if (why != null) {
            Timber.d("clip starts without a still: %s", why)
            start()
            return
        }
        val view = v!!
        val window = win!!
        // PixelCopy reads what is composed in the window. The still only goes up
        // once the copy returns; a failed copy starts the clip without one.
        val w = view.width
        val h = view.height
        val loc = IntArray(2)
        view.getLocationInWindow(loc)
        // The old bitmap is reused only when the still view no longer shows it. Otherwise the copy
        // would write into a bitmap still on screen, so a new one is made and kept.
        val bmp = stillBitmap?.takeIf { it.width == w && it.height == h && view.drawable == null }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                .also { stillBitmap = it }
        pendingZone = zoneKey
        try {
            // The callback runs on watchdogHandler, which is the main looper, so it may touch
            // views and startGen without locking.
            PixelCopy.request(
                window,
                Rect(loc[0], loc[1], loc[0] + w, loc[1] + h),
                bmp,
                { result ->
                    if (gen == startGen) {
                        pendingZone = null
                        if (result == PixelCopy.SUCCESS) {
                            view.setImageBitmap(bmp)
                            view.visibility = View.VISIBLE
                            stillOnAt = SystemClock.elapsedRealtime()
                            watchdogHandler.removeCallbacks(dropStill)
                            watchdogHandler.postDelayed(dropStill, STILL_CAP_MS)
                            Timber.d("still of the glass on (${w}x$h) — the clip starts under it")
                        } else {
                            Timber.w("a still of the glass could not be made (PixelCopy $result) — the clip starts as before")
                        }
                        // The clip starts after the copy either way, so a failed copy only costs
                        // the still and never the clip.
                        start()
                    }
                },
                watchdogHandler
            )
        } catch (e: Throwable) {
            Timber.w(e, "a still of the glass could not be made — the clip starts as before")
            pendingZone = null
            start()
        }
    }

    /** Take the still down and cancel its pending timers. */
    private fun hideStill(why: String) {
        watchdogHandler.removeCallbacks(dropStill)
        watchdogHandler.removeCallbacks(firstFrameIn)
        val v = still ?: return
        if (v.visibility == View.VISIBLE) {
            Timber.d("still of the glass off after ${SystemClock.elapsedRealtime() - stillOnAt}ms: $why")
            v.visibility = View.INVISIBLE
        }
        v.setImageDrawable(null)
    }

    /** Playlist zone: the whole list, looping. */
    fun playPlaylist(files: List<File>, zoneKey: String) {
        if (files.isEmpty()) return
        withStill(zoneKey) { startPlaylist(files, zoneKey) }
    }

    private fun startPlaylist(files: List<File>, zoneKey: String) {
        val exo = ensure()
        unhold()
        activeZone = zoneKey
        playlistMode = true
        val items = files.map { MediaItem.fromUri(Uri.fromFile(it)) }
        exo.setMediaItems(items)
        exo.repeatMode = Player.REPEAT_MODE_ALL
        exo.prepare()
        exo.playWhenReady = !overlayActive
        playerView.visibility = if (overlayActive) View.GONE else View.VISIBLE
    }

    /**
     * An emergency covers the wall: the engine pauses and the surface is hidden.
     * When it ends, an active clip that is not held is shown and resumed.
     */
    fun setOverlayActive(active: Boolean) {
        overlayActive = active
        if (active) {
            // The still must not stay up over an emergency.
            hideStill("an emergency")
            player?.playWhenReady = false
            playerView.visibility = View.GONE
        } else if (activeZone != null && player != null && !held) {
            playerView.visibility = View.VISIBLE
            player?.playWhenReady = true
        }
    }

    /**
     * Play a single clip from an explicit [positionMs] at normal speed, without a
     * still of the glass.
     */
    fun playAt(file: File, zoneKey: String, positionMs: Long, loop: Boolean) {
        // Any pending still is void.
        startGen++
        pendingZone = null
        hideStill("a wall")
        val exo = ensure()
        unhold()
        activeZone = zoneKey
        playlistMode = false
        exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        exo.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // Speed goes back to 1× here because setSpeed() may have left the shared engine at another
        // rate.
        exo.setPlaybackSpeed(1f)
        exo.prepare()
        // Negative positions clamp to 0, e.g. −500 seeks to 0.
        exo.seekTo(positionMs.coerceAtLeast(0))
        exo.playWhenReady = !overlayActive
        playerView.visibility = if (overlayActive) View.GONE else View.VISIBLE
        // Publish the position at once instead of waiting for the next tick.
        PlayerRuntime.videoPositionMs = positionMs.coerceAtLeast(0)
        PlayerRuntime.videoZone = zoneKey
    }

    /** Live seek of zone [zoneKey]'s current engine. Ignored if [zoneKey] isn't live. */
    fun seek(zoneKey: String, positionMs: Long) {
        if (activeZone != zoneKey) return
        player?.seekTo(positionMs.coerceAtLeast(0))
    }

    /** Live speed change of zone [zoneKey]'s current engine (clamped to 0.5×–2×). */
    fun setSpeed(zoneKey: String, rate: Float) {
        if (activeZone != zoneKey) return
        // Out-of-range rates are clamped, e.g. 3.0 becomes 2.0 and 0.1 becomes 0.5.
        player?.setPlaybackSpeed(rate.coerceIn(0.5f, 2.0f))
    }

    fun stop(zoneKey: String) {
        // A stop voids an in-flight still: the copy would otherwise bring the old
        // frame back up over a wall that is going dark.
        if (pendingZone == zoneKey) {
            pendingZone = null
            startGen++
        }
        hideStill("stopped")
        // The still comes down even when another zone is active, but the engine is only touched
        // for the zone that owns it.
        if (activeZone != zoneKey) return
        unhold()
        activeZone = null
        playlistMode = false
        // Speed is reset so a later play does not inherit a rate set by setSpeed().
        player?.setPlaybackSpeed(1f)
        player?.playWhenReady = false
        PlayerRuntime.videoPositionMs = -1L
        PlayerRuntime.videoZone = null
        if (playerView.visibility == View.VISIBLE && playerView.width > 0) {
            // Slide the surface off the glass first, then detach it, so the last
            // frame does not cut out in place.
            val gen = ++awayGen
            watchdogHandler.postDelayed({
                if (gen == awayGen) playerView.translationX = playerView.width * 2f
            }, PAGE_DRAWN_MS)
            watchdogHandler.postDelayed({
                if (gen == awayGen) {
                    player?.clearMediaItems()
                    player?.stop()
                    playerView.visibility = View.GONE
                    playerView.translationX = 0f
                }
            }, PAGE_DRAWN_MS + SURFACE_AWAY_MS)
        } else {
            // Not on the glass — detach now.
            player?.clearMediaItems()
            player?.stop()
            playerView.visibility = View.GONE
        }
    }

    fun release() {
        // This removes the watchdog, the ticker, the still and hold timers and any pending
        // slide-away, so none runs after release.
        watchdogHandler.removeCallbacksAndMessages(null)
        startGen++ // a copy in flight must not bring the still back
        pendingZone = null
        hideStill("released")
        // The reused still bitmap is dropped so the next withStill() makes a fresh one.
        stillBitmap = null
        held = false
        activeZone = null
        playlistMode = false
        player?.release()
        player = null
        playerView.player = null
    }

    private companion object {
        /** The still never outlives this without a first frame. */
        const val STILL_CAP_MS = 2_500L

        /** The still comes down this long after the first rendered frame. */
        const val STILL_AFTER_FIRST_FRAME_MS = 120L

        /** A held frame of a finished clip is let go after this. */
        const val HOLD_CAP_MS = 30_000L

        /**
         * Largest crop (width-or-height fraction removed) at which a clip is still
         * shown ZOOM-cropped; anything worse keeps FIT so content is not cut.
         */
        const val FILL_MAX_CUT = 0.12f

        /** After the slide-away, how long before a stopped surface is detached. */
        const val SURFACE_AWAY_MS = 100L

        /** Delay before a stopped surface slides off the glass. */
        const val PAGE_DRAWN_MS = 60L
    }

}
