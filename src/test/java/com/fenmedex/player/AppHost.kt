package com.fenmedex.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.impl.WorkManagerImpl
import com.fenmedex.player.data.CredentialStore
import com.fenmedex.player.data.network.PlayerApi
import com.fenmedex.player.stubs.DeviceKeyStore
import com.fenmedex.player.stubs.StandInDashboard
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import timber.log.Timber

/** What the device and the dashboard give the app in every test: the keystore and the stand-in dashboard. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHost {

    val app: PlayerApp get() = RuntimeEnvironment.getApplication() as PlayerApp

    private val startedDashboard = lazy { StandInDashboard().start() }
    val dashboard: StandInDashboard by startedDashboard

    @After
    fun endProcess() {
        // A test's windows go with it: a pairing screen left on would call later tests' dashboards, and a
        // Compose dispatch that the looper reset drops leaves Compose's main dispatcher stalled for good.
        val activities = ActivityLifecycleMonitorRegistry.getInstance()
        for (activity in Stage.values().flatMap { activities.getActivitiesInStage(it) }) {
            if (activity.window.decorView.isAttachedToWindow) activity.windowManager.removeViewImmediate(activity.window.decorView)
        }
        idle()
        if (startedDashboard.isInitialized()) dashboard.stop()
        Timber.uprootAll()
        // Each test is a new process: WorkManager's process-wide instance goes with it.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs what the main looper holds now. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (and its clock) alongside real time until [done] or [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        return done()
    }

    /** The store PlayerApp opened, as whenCredentials delivers it. */
    fun store(): CredentialStore {
        var store: CredentialStore? = null
        app.whenCredentials { store = it }
        check(waitFor { store != null }) { "credential store never opened" }
        return store!!
    }

    /** Pairs the screen at the stand-in dashboard and saves it, as the pairing screen does. */
    fun pair(): StandInDashboard.Credentials {
        val dashboard = dashboard
        val code = runBlocking { PlayerApi.create(BuildConfig.API_BASE).requestPairingCode().code }
        return dashboard.claim(code).also { store().save(it.screenId, it.deviceId, it.deviceSecret) }
    }

    /** Gives the media cache's volume free space (Robolectric reports none). */
    fun diskWithSpace() = ShadowStatFs.registerStats(app.mediaCache.cacheDir, 1_000_000, 900_000, 900_000)

    /** The first view in [view]'s tree that [pick] turns into a T. */
    fun <T> first(view: View, pick: (View) -> T?): T? =
        pick(view) ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), pick) } }

    /** The pairing screen's nodes, each with the text it shows. */
    fun screen(root: View): List<Pair<String, SemanticsNode>> {
        val compose = first(root) { it as? ViewRootForTest } ?: return emptyList()
        fun walk(node: SemanticsNode): List<Pair<String, SemanticsNode>> =
            listOf(node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } to node) +
                node.children.flatMap { walk(it) }
        return walk(compose.semanticsOwner.rootSemanticsNode)
    }

    /** Calls into the app as the WebView's bridge thread would. */
    fun <T> onBridgeThread(call: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(call) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun deviceKeystore() = DeviceKeyStore.register()
    }
}
