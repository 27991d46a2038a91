package com.fenmedex.player.pairing

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/** Requests focus on [focus], ignoring any failure. */
class AutoStartFocusRequest(private val focus: FocusRequester) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // requestFocus throws if the requester is not yet attached. That failure is dropped.
        runCatching { focus.requestFocus() }
    }
}
