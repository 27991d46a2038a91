/*
 * Checks a first run without saved credentials. MainActivity asks the dashboard for a pairing code
 * and shows it, along with an auto-start button that opens the overlay permission screen. Once the
 * code is claimed, the app stores the credentials and replaces the pairing screen with the
 * player's WebView. When the dashboard cannot be reached, the screen says so instead.
 */
package com.fenmedex.player

import android.provider.Settings
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 6: a clean first run pairs with the dashboard, then the player starts. */
class PairingTest : AppHost() {

    @Test
    fun codeIsShownClaimedAndThePlayerStarts() {
        // Touching dashboard first starts it before the screen asks for a code; the second test
        // never touches it.
        val dashboard = dashboard
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertTrue(waitFor { dashboard.issuedCodes.isNotEmpty() && screen(root).any { it.first == dashboard.issuedCodes[0] } })

        val button = screen(root).first { it.first == "Enable auto-start" }.second
        // Focus starts on the button, not on the code.
        assertEquals(true, button.config.getOrNull(SemanticsProperties.Focused))
        // Invokes the Compose OnClick action directly, as a click would.
        button.config[SemanticsActions.OnClick].action!!()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The intent names this package, so the settings screen opens on the app's own overlay
        // switch.
        assertEquals("package:com.fenmedex.player", settings.dataString)

        val creds = dashboard.claim(dashboard.issuedCodes[0])
        // The longer wait leaves time for the screen to see the claim and switch to the player
        // page.
        assertTrue(waitFor(15_000) { first(root) { it as? WebView } != null })
        assertEquals(creds.screenId, app.credentialsOrNull()!!.screenId)
        assertTrue(app.credentialsOrNull()!!.isPaired)
    }

    @Test
    fun unreachableDashboardIsShown() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        assertTrue(waitFor { screen(root).any { it.first.startsWith("Dashboard unreachable") } })
    }
}
