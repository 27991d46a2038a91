package com.fenmedex.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppHost() {

    @Test
    fun credentialStoreOpensAfterStart() {
        val store = store()
        assertFalse(store.isPaired)
        val creds = pair()
        assertTrue(app.credentialsOrNull()!!.isPaired)
        assertTrue(store.authHeader()!!.endsWith(creds.deviceSecret))
    }
}
