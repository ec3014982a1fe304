/*
 * Building blocks shared by the screens: a card that works with both a remote and touch, text with
 * an ARGB colour, a pulsing loading placeholder, a download-progress value, and small device
 * queries for TV mode, Android ID and the Wi-Fi MAC address. The composables keep only local
 * visual state, such as a card's focus flag. The helpers read system services on each call and
 * cache nothing.
 */
package com.example.new_sonic

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.NetworkInterface

/**
 * A clickable box that a TV remote can focus: the focused card gets a yellow border (and grows a
 * little on TV).
 */
@Composable
fun AdaptiveFocusableCard(
    onClick: () -> Unit,
    isTV: Boolean,
    focusRequester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Each card remembers its own focus flag. onFocusChanged keeps it current, and both the scale
    // and the border read it.
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .scale(if (isTV && isFocused) 1.05f else 1f)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
            .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .border(2.dp, if (isFocused) Color(0xFFF7D023) else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center,
        content = content
    )
}

/** Text whose colour is given as an ARGB number. */
@Composable
fun TvText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
    color: Long = 0xFFFFFFFF,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    fontFamily: FontFamily? = null
) {
    // color is read as 0xAARRGGBB, so the default 0xFFFFFFFF is opaque white. Text that runs past
    // maxLines ends in an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = Color(color),
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = align,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis
    )
}

/** A grey box that pulses while its content loads. */
@Composable
fun PulsePlaceholder(isTV: Boolean, modifier: Modifier = Modifier) {
    // Alpha swings from 0.3 to 0.8 and back, with each leg taking 1000 ms on TV and 800 ms
    // elsewhere.
    val alpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 0.3f,
        targetValue = 0.8f,
        animationSpec = infiniteRepeatable(tween(if (isTV) 1000 else 800), RepeatMode.Reverse),
        label = "pulseAlpha"
    )
    Box(modifier = modifier.alpha(alpha).background(Color.Gray, RoundedCornerShape(8.dp)))
}

data class DownloadProgress(
    val progress: Float = 0f,
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val estimatedRemainingTime: String = ""
)

fun isTvDevice(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    /**
     * Only the television UI mode counts; every other mode type gives false.
     */
    return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}

/**
 * Settings.Secure.getString returns null when the value is absent, hence the nullable result.
 */
fun getAndroidId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

/** The Wi-Fi interface's MAC address, or Android's generic "02:00:00:00:00:00" when it can't be read. */
fun getMacAddress(): String {
    // A missing wlan0 interface, an unreadable address and an exception all end as null and fall
    // through to the fixed fallback.
    val mac = try {
        NetworkInterface.getByName("wlan0")?.hardwareAddress
    } catch (e: Exception) {
        null
    }
    // Each byte becomes two upper-case hex digits joined by colons, so the bytes 0x0A and 0xFF
    // give 0A:FF.
    return mac?.joinToString(":") { "%02X".format(it) } ?: "02:00:00:00:00:00"
}
