/*
 * Checks how PlayerApp's credential store comes up after launch. It opens on a loader after start,
 * and it retries through failures that a qa-keystore file asks for. When that file says sync=1 it
 * opens on the caller's thread, and once the loader gives up it opens without sealing. Each test
 * writes qa-keystore before it first touches app, so the lazily created application finds the file
 * when it starts. savedXml then reads the shared-preferences file the store writes, to see whether
 * a secret was sealed.
 */
package com.fenmedex.player

import android.os.SystemClock
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystemClock

/** Job 1: the credential store opens off the main thread; the QA simulation's fail, sync and give-up paths. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest : AppHost() {

    /** Leaves files/qa-keystore on the device before PlayerApp starts. */
    private fun qaFile(text: String) {
        // The path is built from Robolectric's temp directory rather than from app.filesDir,
        // because reading app here would create PlayerApp before the file exists.
        val files = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fenmedex.player-dataDir").resolve("files").toFile()
        files.mkdirs()
        File(files, "qa-keystore").writeText(text)
    }

    private fun savedXml() = File(app.applicationInfo.dataDir, "shared_prefs/dd_device_credentials.xml").readText()

    @Test
    fun storeOpensSealedAfterStart() {
        // Nothing has been saved yet, so the store opens unpaired and gives no auth header.
        assertTrue(app.hasNoSavedPairing())
        val store = store()
        assertFalse(store.isPaired)
        assertEquals(null, store.authHeader())
        val creds = pair()
        assertTrue(app.credentialsOrNull()!!.isPaired)
        // The header joins the paired id and secret: deviceId d1 and secret s1 give "Device
        // d1:s1".
        assertEquals("Device ${creds.deviceId}:${creds.deviceSecret}", store.authHeader())
        assertFalse(app.hasNoSavedPairing())
        // Sealed with the keystore's key: the secret is not in the file as it is.
        assertFalse(savedXml().contains(creds.deviceSecret))
    }

    @Test
    fun simulatedFailuresAreRetriedUntilTheStoreOpens() {
        qaFile("fail=2\nstall=100")
        // Taken before credentialsOrNull, which still returns null while the loader fails, so the
        // time measured covers both backoffs.
        val started = System.currentTimeMillis()
        assertNull(app.credentialsOrNull())
        val store = store()
        // Two failures wait 2 s and 4 s before the third attempt opens the store.
        assertTrue(System.currentTimeMillis() - started >= 6_000)
        store.save("s", "d", "secret-value")
        // The store that opened on the third attempt still seals: the plain value never reaches
        // the saved XML.
        assertFalse(savedXml().contains("secret-value"))
    }

    @Test
    fun syncOpensOnTheCallersThread() {
        qaFile("sync=1")
        assertFalse(app.hasNoSavedPairing())
        var delivered = false
        // whenCredentials runs its callback before it returns, so delivered is already true on the
        // next line.
        app.whenCredentials { delivered = true }
        assertTrue(delivered)
        assertNotNull(app.credentialsOrNull())
    }

    @Test
    fun storeOpensDegradedAfterGivingUp() {
        qaFile("fail=1")
        assertNull(app.credentialsOrNull())
        Thread.sleep(500) // the loader's first attempt has failed
        // While the loader waits out its first backoff, more than GIVE_UP_MS passes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        // Six shadow minutes put elapsedRealtime past 300_000 ms, so the loader's next check after
        // its backoff finds its time has run out.
        assertTrue(SystemClock.elapsedRealtime() > 300_000)
        store().save("s", "d", "secret-value")
        // After giving up, the store writes the value as it is, the reverse of the sealed checks
        // above.
        assertTrue(savedXml().contains("secret-value"))
    }
}
