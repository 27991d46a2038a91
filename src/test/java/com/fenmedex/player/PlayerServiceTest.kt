/*
 * Pairs the screen, opens MainActivity until its WebView shows, then starts PlayerService by hand
 * and moves the shadow clock four minutes so the engine looks silent. Two effects are awaited
 * together: a heartbeat with status error at the dashboard, and a WebView that is not the one
 * present at the start.
 */
package com.fenmedex.player

import android.webkit.WebView
import com.fenmedex.player.service.PlayerService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Job 4: the watchdog service rebuilds a silent engine's WebView and tells the dashboard. */
class PlayerServiceTest : AppHost() {

    @Test
    fun silentEngineIsRebuiltAndReported() {
        val creds = pair()
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // A lambda, so each call finds whichever WebView is in the tree at that moment.
        val page = { first(root) { it as? WebView } }
        assertTrue(waitFor { page() != null })
        val old = page()

        // startCommand runs onStartCommand, which must put the service in the foreground on the
        // player_service channel.
        val controller = Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
        try {
            assertTrue(PlayerService.isRunning())
            assertEquals("player_service", shadowOf(controller.get()).lastForegroundNotification.channelId)
            // The engine has not ticked for more than three minutes; the check runs each real minute.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
            // 75 s covers one real minute of checking plus the rebuild; !== compares identity, not
            // content.
            assertTrue(waitFor(75_000) { dashboard.heartbeats[creds.screenId] != null && page() !== old })
            assertTrue(dashboard.heartbeats[creds.screenId]!![0].contains(""""status":"error""""))
        } finally {
            // Destroying in finally stops the service even when an assertion failed.
            controller.destroy()
        }
    }
}
