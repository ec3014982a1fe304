/*
 * Draws one movie from the map passed by navigation: the poster, the name, optional year, genre
 * and rating lines, a Play button, a favourite toggle and the plot. The stream is added above the
 * details only after Play sets isPlaying. That flag is remembered state, so playback stays on for
 * as long as the screen stays composed. The stream address comes from ApiService.streamUrl with
 * kind "movie" and the movie's numeric id.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage

/** A movie's poster and details, and its stream once Play is chosen. */
@Composable
fun ComposeMovies(itemMap: Map<String, Any?>, navController: NavController) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val isTV = remember { isTvDevice(context) }
    var isPlaying by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp).verticalScroll(rememberScrollState())) {
        // An empty map stops the column right after the message, so nothing else is drawn.
        if (itemMap.isEmpty()) {
            Text("Movie not found", color = Color.White)
            return@Column
        }
        if (isPlaying) {
            // itemId returns 0 when the id is missing, and the URL then ends in "/0.mp4".
            StreamPlayer(apiService.streamUrl("movie", itemId(itemMap)), Modifier.fillMaxWidth().height(if (isTV) 360.dp else 200.dp))
        }
        Row {
            AsyncImage(
                model = itemMap["image"],
                contentDescription = itemMap["name"]?.toString(),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(120.dp, 180.dp).background(Color.DarkGray)
            )
            Spacer(Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(itemMap["name"].toString(), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Each detail line appears only when its key is present and not null; for example,
                // a rating of 7.5 shows as "Rating: 7.5".
                listOf("year" to "Year", "genre" to "Genre", "rating" to "Rating").forEach { (key, label) ->
                    itemMap[key]?.let { Text("$label: $it", color = Color.LightGray) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Play only switches the flag on; nothing on this screen switches it off
                    // again.
                    AdaptiveFocusableCard(onClick = { isPlaying = true }, isTV = isTV) { Text("Play", color = Color.White) }
                    FavoriteButton(itemMap, isTV)
                }
            }
        }
        // The plot, when present, goes below the poster row at full width.
        itemMap["plot"]?.let { Text(it.toString(), color = Color.White, modifier = Modifier.padding(top = 16.dp)) }
    }
}
