package com.fenmedex.player.service

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.fenmedex.player.MainActivity
import com.fenmedex.player.PlayerApp
import com.fenmedex.player.R
import com.fenmedex.player.data.CredentialStore
import com.fenmedex.player.data.network.PlayerApi
import com.fenmedex.player.util.PlayerRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The "never go offline" watchdog.
 *
 * Runs as a foreground service. Every minute it checks how stale the player engine's
 * heartbeat is; if it has not ticked recently it asks the activity to rebuild the
 * WebView (or relaunches [MainActivity] when none is alive). It also reports a
 * best-effort "error" heartbeat so the dashboard reflects the failure.
 */
class PlayerService : Service() {

    /**
     * SupervisorJob: a failure in one launched loop does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var watchdogStarted = false

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it. That is why this runs in onCreate.
        startAsForeground()
    }

    /**
     * Reconciles the watchdog with the OS. START_STICKY relaunches this service on
     * its own; by guarding the loop with [watchdogStarted] we make sure that only
     * one watchdog runs no matter how many times onStartCommand fires.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is only read and set in onStartCommand, which runs on the main thread. A sticky
        // restart builds a new instance, with the flag false again.
        if (!watchdogStarted) {
            watchdogStarted = true
            scope.launch { watchdogLoop() }
            // Bring the player to the foreground after start; the kicker is capped and
            // stops as soon as the activity is in the foreground.
            scope.launch { foregroundKick() }
        }
        return START_STICKY
    }

    /**
     * Re-foreground the player after an OS boot. Waits between attempts and retries a
     * fixed number of times until [PlayerRuntime.activityInForeground] goes true, at
     * which point it stops.
     *
     * A launch is only attempted while "Display over other apps" is granted
     * ([Settings.canDrawOverlays]); otherwise a one-time warning is logged.
     */
    private suspend fun foregroundKick() {
        repeat(KICK_ATTEMPTS) { attempt ->
            delay(KICK_DELAY_MS)
            // Each attempt waits 10 s before checking. After 12 attempts, about 120 s, the kicker
            // gives up.
            if (PlayerRuntime.activityInForeground) return // it foregrounded itself — done
            if (!Settings.canDrawOverlays(this)) {
                // Warned only on the first attempt. Later attempts without the permission pass
                // silently.
                if (attempt == 0) Timber.w("auto-start: activity blocked by the OS and 'Display over other apps' is NOT granted — enable it once (Settings → Apps → Special access) or set the app as HOME for hands-free power-cycle recovery")
            } else {
                try {
                    Timber.i("auto-start: bringing player to the foreground (attempt %d)", attempt + 1)
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (t: Throwable) {
                    Timber.w(t, "auto-start attempt failed")
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isRunning = false
        // Stops both the watchdog and the foreground kicker.
        scope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground() {
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, PlayerApp.SERVICE_CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Signage player is running")
            .setSmallIcon(R.drawable.ic_stat_player)
            .setOngoing(true)
            .setContentIntent(openApp)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

        // The special-use type exists only from API 34. Earlier versions pass no type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private suspend fun watchdogLoop() {
        val app = PlayerApp.from(this)
        while (true) {
            // The delay comes first, so the first check runs a minute after start.
            delay(CHECK_EVERY_MS)
            // runCatching keeps one failed iteration from ending the loop. Only cancellation,
            // thrown from delay outside it, stops the loop.
            runCatching {
                val creds = app.credentialsOrNull()
                // Nothing is checked or reported until the screen is paired. The loop keeps
                // polling meanwhile.
                if (creds == null || !creds.isPaired) return@runCatching

                val silence = PlayerRuntime.msSinceLastTick()
                // A negative gap also counts as unhealthy. 179,999 ms is healthy and 180,000 ms is
                // not. With a 60 s check, a stall is acted on between 180 and 240 s after the last
                // tick.
                val healthy = silence in 0 until STALE_AFTER_MS
                if (!healthy) {
                    Timber.w("engine silent for %sms — requesting WebView rebuild", silence)
                    val requester = PlayerRuntime.webViewReloadRequester
                    // Prefer a rebuild inside the live activity. A null requester means there is
                    // none to ask.
                    if (requester != null) {
                        requester.invoke()
                    } else if (Settings.canDrawOverlays(this)) {
                        // No activity alive → relaunch it, only when "Display over other
                        // apps" is granted.
                        Timber.w("no activity alive — relaunching MainActivity")
                        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } else {
                        Timber.w("no activity alive to rebuild the WebView")
                    }
                    // Sent on every unhealthy check, whichever recovery path ran, so a long stall
                    // reports once a minute.
                    sendErrorHeartbeat(creds)
                }
            }.onFailure { Timber.e(it, "watchdog iteration failed") }
        }
    }

    /** Best-effort heartbeat so the dashboard sees the failure. Needs the API to be reachable. */
    private suspend fun sendErrorHeartbeat(creds: CredentialStore) {
        // Without a screen id or auth header there is nothing to send. Skip quietly.
        val id = creds.screenId ?: return
        val auth = creds.authHeader() ?: return
        runCatching {
            // Failures, such as being offline, are only logged. The watchdog carries on.
            PlayerApi.create(creds.apiBase).heartbeat(
                id,
                auth,
                buildJsonObject {
                    put("status", "error")
                    put("app_version", "1.3.7")
                },
            )
        }.onFailure { Timber.d(it, "fallback heartbeat failed (likely offline)") }
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHECK_EVERY_MS = 60_000L
        private const val STALE_AFTER_MS = 180_000L

        // Auto-start after reboot: wait between attempts, try a fixed number of times,
        // stop as soon as the activity is in the foreground (observed via PlayerRuntime).
        private const val KICK_ATTEMPTS = 12
        private const val KICK_DELAY_MS = 10_000L // 12 × 10s ≈ up to 2 minutes

        /** Set true in onCreate so lightweight callers (e.g. a boot-recovery worker) can ask the watchdog. */
        @Volatile
        private var isRunning = false
        fun isRunning(): Boolean = isRunning
    }
}
