/*
 * StreamPlayer keeps one ExoPlayer for its whole time in composition. It swaps the media item when
 * the url changes and releases the player when it leaves. ComposePlayer seeds its state from the
 * navigation arguments: the playing channel, the current category and that category's channel
 * list. Previous and Next step through the list and wrap around at both ends. Picking another
 * category fetches its channels, keeps those with saved ids and plays the first one. Each change
 * of channel recomposes StreamPlayer with a new live URL, and its effect turns that URL into a new
 * media item.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.launch

/** Plays url with ExoPlayer; a new url replaces the media item. */
@Composable
fun StreamPlayer(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered without a key, so the same player is kept across url changes; only the effect
    // below reacts to them.
    val player = remember { ExoPlayer.Builder(context).build() }
    LaunchedEffect(url) {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }
    // Keyed on Unit, so the player is released once, when StreamPlayer leaves the composition, and
    // not on each url change.
    DisposableEffect(Unit) { onDispose { player.release() } }
    // The factory runs only once, so later recompositions keep the same view attached to the same
    // player.
    AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = modifier)
}

/**
 * The live player: the channel's stream, the channels of its category with next and previous, and
 * the other channel categories.
 */
@Composable
fun ComposePlayer(
    item: Map<String, Any?>?,
    category: String?,
    categoryId: Int?,
    items: List<Map<String, Any?>>?,
    allItems: List<Map<String, Any?>>?,
    navController: NavController
) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val isTV = remember { isTvDevice(context) }
    val scope = rememberCoroutineScope()
    var channel by remember { mutableStateOf(item) }
    var currentCategoryId by remember { mutableStateOf(categoryId) }
    var currentCategory by remember { mutableStateOf(category) }
    // When navigation gives no list, the channel alone forms it, so Next and Previous stay on that
    // channel.
    val channels = remember { mutableStateListOf<Map<String, Any?>>().apply { addAll(items ?: listOfNotNull(item)) } }

    val current = channel
    if (current == null) {
        Text("No channel to play", color = Color.White, modifier = Modifier.fillMaxSize().background(ScreenBackground))
        return
    }
    // Finds the current channel by id and moves by offset, wrapping with floorMod. With 5
    // channels, Next from index 4 gives 0 and Previous from 0 gives 4. If the channel is not in
    // the list, index is -1, so Next goes to 0 and Previous to 3.
    val step: (Int) -> Unit = { offset ->
        val index = channels.indexOfFirst { itemId(it) == itemId(current) }
        if (channels.isNotEmpty()) channel = channels[Math.floorMod(index + offset, channels.size)]
    }
    Row(Modifier.fillMaxSize().background(ScreenBackground).padding(8.dp)) {
        Column(Modifier.weight(2f)) {
            StreamPlayer(apiService.streamUrl("live", itemId(current)), Modifier.fillMaxWidth().height(if (isTV) 360.dp else 200.dp))
            Text(current["name"].toString(), color = Color.White, fontSize = 20.sp)
            currentCategory?.let { Text(it, color = Color.LightGray) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AdaptiveFocusableCard(onClick = { step(-1) }, isTV = isTV) { Text("Previous", color = Color.White) }
                AdaptiveFocusableCard(onClick = { step(1) }, isTV = isTV) { Text("Next", color = Color.White) }
                FavoriteButton(current, isTV)
            }
            LazyRow {
                items(allItems ?: emptyList()) { other ->
                    AdaptiveFocusableCard(onClick = {
                        scope.launch {
                            // The category's channels are fetched live, then kept only if their
                            // ids are among the saved channel ids, the same rule the category
                            // screen uses.
                            val allowed = savedIds(context, "channelsIds")
                            val loaded = apiService.getCategoryItems("channels", itemId(other)).filter { itemId(it) in allowed }
                            channels.clear()
                            channels.addAll(loaded)
                            currentCategoryId = itemId(other)
                            currentCategory = other["name"].toString()
                            // An empty result clears the list but leaves the current channel
                            // playing.
                            loaded.firstOrNull()?.let { channel = it }
                        }
                    }, isTV = isTV) {
                        // The highlight compares ids, so it follows currentCategoryId and does not
                        // depend on the category's name.
                        Text(other["name"].toString(), color = if (itemId(other) == currentCategoryId) Color(0xFFF7D023) else Color.White)
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(channels) { other ->
                AdaptiveFocusableCard(onClick = { channel = other }, isTV = isTV, modifier = Modifier.fillMaxWidth()) {
                    Text(other["name"].toString(), color = if (itemId(other) == itemId(current)) Color(0xFFF7D023) else Color.White)
                }
            }
        }
    }
}
