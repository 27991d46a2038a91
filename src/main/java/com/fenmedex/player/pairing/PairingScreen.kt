package com.fenmedex.player.pairing

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenmedex.player.R
import com.fenmedex.player.data.network.PlayerApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Shows a pairing code from the dashboard and polls it until the dashboard claims it; then
 * hands the screen's credentials to [onPaired]. Trouble is shown in a line and retried.
 */
@Composable
fun PairingScreen(apiBase: String, onPaired: (PlayerApi.PairingStatus) -> Unit) {
    var code by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(apiBase) {
        val api = PlayerApi.create(apiBase)
        while (true) {
            try {
                val issued = api.requestPairingCode().code
                code = issued
                problem = null
                Timber.i("pairing code %s shown", issued)
                while (true) {
                    delay(POLL_MS)
                    val status = api.pollPairing(issued)
                    if (status.claimed && status.screenId != null && status.deviceId != null && status.deviceSecret != null) {
                        onPaired(status)
                        return@LaunchedEffect
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unreachable dashboard or an expired code: say so, then ask for a new code.
                Timber.w(e, "pairing: dashboard call failed")
                code = null
                problem = e.message ?: e.javaClass.simpleName
                delay(RETRY_MS)
            }
        }
    }

    val text = colorResource(R.color.pairing_text)
    Column(
        Modifier.fillMaxSize().background(colorResource(R.color.pairing_background)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BasicText(stringResource(R.string.pairing_title), style = TextStyle(color = text, fontSize = 28.sp))
        BasicText(code ?: "…", style = TextStyle(color = colorResource(R.color.pairing_code), fontSize = 72.sp))
        BasicText(
            problem?.let { stringResource(R.string.pairing_unreachable, it) }
                ?: stringResource(if (code == null) R.string.pairing_waiting else R.string.pairing_hint),
            style = TextStyle(color = text, fontSize = 18.sp),
        )
        AutoStartButton()
    }
}

/** Opens "Display over other apps" for this package; focused at start so a remote's OK opens it. */
@Composable
private fun AutoStartButton() {
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { AutoStartFocusRequest(focus)(this) }
    val granted = Settings.canDrawOverlays(context)
    val color = when {
        focused -> R.color.button_focused
        granted -> R.color.button_granted
        else -> R.color.button_normal
    }
    Box(
        Modifier
            .focusRequester(focus)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            .background(colorResource(color))
            .padding(horizontal = 24.dp, vertical = 12.dp),
    ) {
        BasicText(
            stringResource(if (granted) R.string.autostart_granted else R.string.autostart_enable),
            style = TextStyle(color = colorResource(R.color.pairing_text), fontSize = 20.sp),
        )
    }
}

private const val POLL_MS = 3_000L
private const val RETRY_MS = 10_000L
