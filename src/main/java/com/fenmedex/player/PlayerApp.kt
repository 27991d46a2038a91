package com.fenmedex.player

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.fenmedex.player.data.CredentialStore
import com.fenmedex.player.data.db.PlayerDatabase
import com.fenmedex.player.media.MediaCacheManager
import com.fenmedex.player.service.ServiceWatchdogWorker
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.system.exitProcess
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Process-wide singletons, wired by hand.
 *
 * The Keystore-backed [CredentialStore] is created off the main thread by [loadCredentials].
 */
class PlayerApp : Application(), Configuration.Provider {

    /** WorkManager initialises on demand from this (the app's manifest declares no start-up initializer). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    // Opened by [loadCredentials], which retries until secure storage can be opened.
    // Once [GIVE_UP_MS] has passed since the first attempt, the store is opened degraded.
    @Volatile private var store: CredentialStore? = null
    private val storeWaiters = ArrayList<(CredentialStore) -> Unit>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Non-blocking: null if secure storage isn't ready yet. Safe from the main thread. */
    fun credentialsOrNull(): CredentialStore? = store

    /**
     * True on a clean first run — no pairing to restore. Probes filesystem state only
     * (no Keystore touch, so safe to call on the main thread). False in [QaKeystore.sync]
     * emulation.
     */
    fun hasNoSavedPairing(): Boolean {
        if (qa.sync) return false // QA injection always wins over the built-in fallback
        return !File(applicationInfo.dataDir, "shared_prefs/dd_device_credentials.xml").exists()
    }

    /**
     * Delivers the store once it's available: right away if it is already open,
     * otherwise posted to the main thread after [loadCredentials] publishes it.
     */
    fun whenCredentials(onMain: (CredentialStore) -> Unit) {
        // Fast path: the callback runs synchronously on the caller's thread, not posted.
        store?.let { onMain(it); return }
        // The first call opens the store and assigns it, so later calls take the fast path. With
        // `fail` set, the simulated exception reaches this caller.
        if (qa.sync) { onMain(openNowForQa()); return } // QA emulation only, see QaKeystore
        synchronized(storeWaiters) {
            // Re-check under the lock: publish() sets the store and then drains under
            // the same lock, so a waiter is either already holding a store or
            // guaranteed to be drained — never stranded.
            if (store == null) {
                storeWaiters.add(onMain)
                return
            }
        }
        // Safe to dereference: store was seen non-null under the lock and is never reset to null.
        mainHandler.post { onMain(store!!) }
    }

    /** Suspending access to the store. */
    suspend fun awaitCredentials(): CredentialStore =
        store ?: suspendCancellableCoroutine { cont -> whenCredentials { cont.resume(it) } }

    // In debuggable builds [QaKeystore] can simulate a Keystore that stays down for a
    // while and then throws a number of times before working. Otherwise it's a no-op.

    private fun loadCredentials() {
        if (qa.sync) return // QA emulation: the store opens synchronously from whenCredentials()
        // Daemon thread so it never keeps the process alive. Each pass runs on this thread only,
        // so `attempt` and `start` need no locking.
        thread(name = "credential-store", isDaemon = true) {
            val start = SystemClock.elapsedRealtime()
            var attempt = 0
            while (true) {
                try {
                    qa.beforeAttempt(attempt)
                    val opened = CredentialStore(
                        this,
                        degraded = SystemClock.elapsedRealtime() - start > GIVE_UP_MS,
                    )
                    publish(opened)
                    return@thread
                } catch (t: Throwable) {
                    // Retry with capped exponential backoff; past [GIVE_UP_MS] the store
                    // opens degraded.
                    attempt++
                    Timber.w(t, "secure storage not ready (attempt %d) — trying again", attempt)
                    // Sleeps 2s, 4s, 8s, 16s, then 32s capped to 30s. The shift stops growing at
                    // 4, so every later retry also waits 30s.
                    val backoff = (2_000L shl (attempt - 1).coerceAtMost(4)).coerceAtMost(30_000L)
                    Thread.sleep(backoff)
                }
            }
        }
    }

    /** Called from the loader thread once a store opens (healthy or degraded). */
    private fun publish(opened: CredentialStore) {
        // Must be assigned before the drain below, or a waiter registering in between would see
        // null, queue itself, and never be called.
        store = opened
        // Drain under the lock, and AFTER `store` was assigned: a registration racing
        // this block either landed in the list we take here, or will observe
        // `store != null` inside the lock and deliver itself. Without the lock a waiter
        // added just after the drain would never be called.
        val toDeliver = synchronized(storeWaiters) {
            val list = storeWaiters.toList()
            storeWaiters.clear()
            list
        }
        if (toDeliver.isNotEmpty()) {
            // One post delivers all queued waiters on the main thread, in registration order.
            mainHandler.post { toDeliver.forEach { it(opened) } }
        }
    }

    /** QA emulation path: open the store on the calling thread. */
    private fun openNowForQa(): CredentialStore {
        qa.beforeAttempt(0)
        return CredentialStore(this).also { store = it }
    }

    /**
     * Schedules [ServiceWatchdogWorker] every 15 minutes, independently of the
     * foreground service. Kept if already scheduled.
     */
    private fun scheduleServiceBackstop() {
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            ServiceWatchdogWorker.UNIQUE_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ServiceWatchdogWorker::class.java, 15, TimeUnit.MINUTES).build(),
        )
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            "Player service",
            NotificationManager.IMPORTANCE_MIN,
        ).apply { description = "Keeps the signage player syncing in the background" }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Relaunch-on-crash: schedules MainActivity [RESTART_DELAY_MS] after an uncaught
     * crash, unless the crash-loop guard ([MAX_CRASHES_IN_WINDOW] crashes inside
     * [CRASH_WINDOW_MS]) says to stop. Then hands the crash to the previous handler,
     * or exits if there is none.
     */
    private fun installCrashRestart() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            Timber.e(error, "FATAL crash on thread %s", thread.name)
            try {
                // Counts this crash even if the guard then refuses a relaunch.
                if (recordCrashAndShouldRestart()) {
                    val relaunch = Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // FLAG_ONE_SHOT makes the intent usable once. FLAG_IMMUTABLE is required for
                    // PendingIntents from Android 12 on.
                    val pending = PendingIntent.getActivity(
                        this, 0, relaunch,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                    )
                    val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // Elapsed-realtime alarm is immune to wall-clock changes. AllowWhileIdle lets
                    // it fire during Doze.
                    am.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + RESTART_DELAY_MS,
                        pending,
                    )
                }
            } catch (t: Throwable) {
                Timber.e(t, "crash-restart scheduling failed")
            }
            // With no earlier handler, the process is ended here so it does not linger after the
            // crash.
            if (previous == null) exitProcess(2)
            previous.uncaughtException(thread, error)
        }
    }

    /** True if a relaunch is still allowed (fewer than MAX_CRASHES_IN_WINDOW recently). */
    private fun recordCrashAndShouldRestart(): Boolean {
        val prefs = getSharedPreferences("crash_guard", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // An empty or missing value splits to [""], which parsing drops. Entries older than the
        // window are pruned on every crash, so the list stays short.
        val recent = prefs.getString("timestamps", "")!!
            .split(',').mapNotNull { it.toLongOrNull() }
            .filter { now - it < CRASH_WINDOW_MS }
        prefs.edit().putString("timestamps", (recent + now).joinToString(",")).commit()
        // `recent` excludes this crash. The first three crashes inside five minutes relaunch; the
        // fourth does not.
        return recent.size < MAX_CRASHES_IN_WINDOW
    }

    companion object {
        private const val RESTART_DELAY_MS = 3_000L
        private const val MAX_CRASHES_IN_WINDOW = 3
        private const val CRASH_WINDOW_MS = 5 * 60 * 1000L

        /**
         * How long to retry opening a healthy secure-storage store before the next
         * successful open is made degraded.
         */
        private const val GIVE_UP_MS = 300_000L

        /** Notification channel id for the player service. */
        const val SERVICE_CHANNEL_ID = "player_service"

        /**
         * Throws ClassCastException if the application context is not a PlayerApp.
         */
        fun from(context: Context): PlayerApp =
            context.applicationContext as PlayerApp
    }

    private val qa by lazy { QaKeystore.read(this) }

    val database: PlayerDatabase by lazy { PlayerDatabase.build(this) }
    val mediaCache: MediaCacheManager by lazy { MediaCacheManager(this, database.mediaCacheDao()) }

    override fun onCreate() {
        super.onCreate()

        // Planted first so logging from the steps below is emitted.
        Timber.plant(Timber.DebugTree())
        createNotificationChannel()
        // Installed before the backstop and loader start, so their crashes are covered.
        installCrashRestart()
        scheduleServiceBackstop()

        // Opened off the main thread; callers wait via whenCredentials().
        loadCredentials()
    }
}
