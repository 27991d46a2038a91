package com.fenmedex.player.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

/**
 * Periodic "make sure PlayerService is alive" backstop.
 *
 * Re-checks [PlayerService.isRunning] and, if the watchdog is gone, restarts it.
 */
class ServiceWatchdogWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        // The flag lives in the process. After a process death it starts false, so the service is
        // started again.
        if (!PlayerService.isRunning()) {
            Timber.w("backstop: PlayerService not running — restarting")
            runCatching {
                ContextCompat.startForegroundService(
                    applicationContext,
                    Intent(applicationContext, PlayerService::class.java),
                )
            }.onFailure { Timber.e(it, "backstop restart failed") }
        }
        // Reports success even if the restart threw. The failure is only logged.
        return Result.success()
    }

    companion object {
        /** Unique work name for the backstop worker. */
        const val UNIQUE_NAME = "player-service-backstop"
    }
}
