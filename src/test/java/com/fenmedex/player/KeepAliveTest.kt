/*
 * Checks the three ways the app keeps itself running. After an uncaught exception, PlayerApp's
 * handler sets an alarm to reopen MainActivity and passes the exception on. A boot broadcast
 * starts PlayerService and MainActivity, and a unique WorkManager job starts the service. Each
 * outcome is read from what Android received, through Robolectric shadows of AlarmManager, the
 * application and WorkManager's records, not from the app's own state.
 */
package com.fenmedex.player

import android.app.AlarmManager
import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.fenmedex.player.service.PlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** Jobs 2, 3 and 5: crash relaunch, boot start and the service backstop, as Android joins them. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class KeepAliveTest : AppHost() {

    /**
     * Throws on a new thread so the default uncaught-exception handler runs; join waits for it, so
     * the handler has finished when crash returns.
     */
    private fun crash() = Thread { throw IllegalStateException("boom") }.apply { start(); join() }

    @Test
    fun crashSchedulesRelaunchButNotAfterThreeInFiveMinutes() {
        val handedOn = mutableListOf<Throwable>()
        // The handler the process had before PlayerApp installed its own.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // All three crashes are handed on to the earlier handler and leave a relaunch alarm
        // behind.
        repeat(3) { crash() }
        assertEquals(3, handedOn.size)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        // Cancelling empties the shadow's queue, so the null below can only mean the fourth crash
        // scheduled nothing.
        app.getSystemService(AlarmManager::class.java).cancel(alarm.operation)

        // The fourth crash is still handed on, but no alarm is set for it.
        crash()
        assertEquals(4, handedOn.size)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun bootCompletedStartsServiceAndPlayer() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val started = shadowOf(app)
        assertEquals(PlayerService::class.java.name, started.nextStartedService.component!!.className)
        val activity = started.nextStartedActivity
        assertEquals(MainActivity::class.java.name, activity.component!!.className)
        // The start comes from a broadcast receiver, not an activity, so the activity intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(activity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun backstopIsEnqueuedAndStartsTheService() {
        val app = app
        // The unique work name is how the job is found; exactly one entry means it was enqueued
        // once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("player-service-backstop").get()
        assertEquals(1, work.size)
        assertTrue(work[0].state in listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
        // The start comes from the worker rather than from the test, so it is waited for.
        assertTrue(waitFor { shadowOf(app).peekNextStartedService() != null })
        assertEquals(PlayerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
