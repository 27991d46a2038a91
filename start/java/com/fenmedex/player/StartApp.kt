/*
 * Runs a single long test as the app's host loop. Every 50 ms the loop runs pending main-looper
 * work, looks for a pairing code on the screen and claims it, notes the first WebView URL, and
 * starts any service the app asked for. code and page are set once each, which stops those steps
 * from repeating.
 */
package com.fenmedex.player

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app with Robolectric as its host (`mvn -q test -Pstart`): the device keystore and the
 * dashboard are the stand-ins from stubs/, PlayerApp comes from the manifest and MainActivity is
 * launched as a launcher tap would. The pairing code on the screen is claimed at the dashboard as an
 * admin would; the app then runs in real time for a little over a minute and the run stops by itself.
 */
class StartApp : AppHost() {

    @Test
    fun run() {
        val dashboard = dashboard // started before the screen asks it for a code
        val decor = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .setup().get().window.decorView
        var code: String? = null
        var page: String? = null
        // 75_000 ms of wall-clock time bound the loop.
        val end = System.currentTimeMillis() + 75_000
        while (System.currentTimeMillis() < end) {
            // idleFor advances the shadow clock 50 ms and runs due tasks; the sleep gives
            // background threads the same time in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            if (code == null) {
                // Only text matching a code the dashboard issued counts, so other labels are
                // skipped.
                code = screen(decor).map { it.first }.firstOrNull { it in dashboard.issuedCodes }?.also {
                    println("host: pairing code on the screen: $it")
                    dashboard.claim(it)
                }
            }
            if (page == null) {
                page = first(decor) { it as? WebView }?.let { shadowOf(it).lastLoadedUrl }?.also { println("host: page loaded: $it") }
            }
            // The host starts the services the app asks for.
            shadowOf(app).nextStartedService?.let {
                println("host: starting ${it.component?.shortClassName}")
                Robolectric.buildService(Class.forName(it.component!!.className).asSubclass(android.app.Service::class.java), it)
                    .create().startCommand(0, 1)
            }
        }
    }
}
