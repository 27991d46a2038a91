package com.fenmedex.player.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.fenmedex.player.MainActivity
import timber.log.Timber

/**
 * Auto-start after boot or an app update: starts the watchdog service and tries to
 * bring [MainActivity] to the foreground without a button press.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Timber.i("boot receiver: %s", intent.action)

                // 1. Watchdog service in the background.
                try {
                    // Kept in its own try, so a failed service start still lets the activity
                    // launch below run.
                    ContextCompat.startForegroundService(context, Intent(context, PlayerService::class.java))
                } catch (t: Throwable) {
                    Timber.e(t, "could not start PlayerService from boot")
                }

                // 2. Bring the player to the foreground from here. If the OS blocks the
                //    background launch, the service watchdog retries later.
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required: a receiver's context has no task to
                    // start the activity in.
                    context.startActivity(
                        Intent(context, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (t: Throwable) {
                    Timber.w(t, "background activity launch blocked — waiting for service watchdog")
                }
            }
        }
    }
}
