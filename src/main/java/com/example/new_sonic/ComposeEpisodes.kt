/*
 * Loads a series' info once per series id and keeps its seasons as maps. The episode list of the
 * selected season is rebuilt from that season's JSONArray on every recomposition. The selected
 * season and episode start from the navigation arguments. Choosing a season resets the episode to
 * the first one. The episode at the selected index, if there is one, is streamed above the lists.
 * The favourite toggle gets a map built from the series id and name, with type "series", so it
 * matches the series entry itself.
 */
package com.example.new_sonic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import org.json.JSONArray

/** A series' seasons and episodes from the server; the chosen episode plays. */
@Composable
fun ComposeEpisodes(serieId: Int, serieName: String, season: Int, episodeIndex: Int, navController: NavController) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val isTV = remember { isTvDevice(context) }
    val seasons = remember { mutableStateListOf<Map<String, Any>>() }
    var selectedSeason by remember { mutableIntStateOf(season) }
    var selectedEpisode by remember { mutableIntStateOf(episodeIndex) }
    var message by remember { mutableStateOf("Loading...") }

    LaunchedEffect(serieId) {
        message = try {
            // A response without a "seasons" array counts as a series with no seasons, not as an
            // error.
            val array = apiService.getSeriesInfo(serieId)["seasons"] as? JSONArray ?: JSONArray()
            seasons.addAll((0 until array.length()).map { array.getJSONObject(it).toMap() })
            // A season that the series lacks falls back to its first one.
            if (seasons.none { it["season"] == selectedSeason }) selectedSeason = seasons.firstOrNull()?.get("season") as? Int ?: season
            if (seasons.isEmpty()) "No episodes" else ""
        } catch (e: Exception) {
            "Could not load episodes"
        }
    }
    // Because this is derived on each recomposition, switching season needs no effect. An unknown
    // season or a missing "episodes" array gives an empty list.
    val episodesArray = seasons.firstOrNull { it["season"] == selectedSeason }?.get("episodes") as? JSONArray ?: JSONArray()
    val episodes = (0 until episodesArray.length()).map { episodesArray.getJSONObject(it).toMap() }

    Column(Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp)) {
        Text(serieName, color = Color.White, fontSize = 24.sp)
        FavoriteButton(mapOf("id" to serieId, "name" to serieName, "type" to "series"), isTV)
        if (message.isNotEmpty()) Text(message, color = Color.White)
        // An out-of-range index shows no player instead of failing; for example, episode index 5
        // in a season of four episodes.
        episodes.getOrNull(selectedEpisode)?.let { episode ->
            StreamPlayer(apiService.streamUrl("series", itemId(episode)), Modifier.fillMaxWidth().height(if (isTV) 360.dp else 200.dp))
            Text("Playing: ${episode["title"]}", color = Color.White)
        }
        LazyRow {
            items(seasons) { s ->
                AdaptiveFocusableCard(onClick = { selectedSeason = s["season"] as Int; selectedEpisode = 0 }, isTV = isTV) {
                    Text("Season ${s["season"]}", color = if (s["season"] == selectedSeason) Color(0xFFF7D023) else Color.White)
                }
            }
        }
        LazyColumn {
            itemsIndexed(episodes) { index, episode ->
                AdaptiveFocusableCard(onClick = { selectedEpisode = index }, isTV = isTV, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Episode ${index + 1}: ${episode["title"]}",
                        color = if (index == selectedEpisode) Color(0xFFF7D023) else Color.White
                    )
                }
            }
        }
    }
}
