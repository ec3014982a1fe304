/*
 * Holds item helpers shared by the screens: an id reader, a router from an item's type to its
 * screen, and favourites stored as one Gson JSON list under "items" in the "favorites"
 * preferences. toggleFavorite reads the whole list, adds or removes the item by type and id, and
 * writes the list back. FavoriteButton keeps its own flag in step with that list. FavoritesScreen
 * shows the list as it was read when the screen entered composition.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Background colour shared by the screens.
 */
val ScreenBackground = Color(0xFF071934)

/** An item's numeric id: ids that went through Gson arrive as Double. */
fun itemId(item: Map<String, Any?>): Int = (item["id"] as? Number)?.toInt() ?: 0

/**
 * Opens a channel, movie or series by its "type". A channel opens the player as a favourite or
 * search entry unless playerArgs says otherwise.
 */
fun openItem(navController: NavController, item: Map<String, Any?>, playerArgs: String = "&isFavoriteOrSearch=true") {
    // The whole item is turned into JSON and URL-encoded so its quotes, braces and spaces fit
    // inside a route argument.
    val json = Uri.encode(Gson().toJson(item))
    // A missing or unknown type matches no branch, so the tap does nothing. A series always opens
    // at season 1, episode index 0.
    when (item["type"]) {
        "channels" -> navController.navigate("player?item=$json$playerArgs")
        "movies" -> navController.navigate("movie_items?item=$json")
        "series" -> navController.navigate("episodes/${itemId(item)}/${Uri.encode(item["name"].toString())}/1/0")
    }
}

/** Favourites are kept on the device as one JSON list. */
fun loadFavorites(context: Context): List<Map<String, Any?>> {
    val json = context.getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("items", "[]")
    // When nothing has been saved yet, the default "[]" gives an empty list.
    return Gson().fromJson(json, object : TypeToken<List<Map<String, Any?>>>() {}.type)
}

/**
 * Items match on type and id together, so a movie and a series with the same id are separate
 * favourites.
 */
private fun sameItem(a: Map<String, Any?>, b: Map<String, Any?>) = a["type"] == b["type"] && itemId(a) == itemId(b)

fun toggleFavorite(context: Context, item: Map<String, Any?>) {
    val favorites = loadFavorites(context)
    // Adding appends to the end, so the favourites grid shows items in the order they were added.
    val updated = if (favorites.any { sameItem(it, item) }) favorites.filterNot { sameItem(it, item) } else favorites + item
    context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("items", Gson().toJson(updated)).apply()
}

@Composable
fun FavoriteButton(item: Map<String, Any?>, isTV: Boolean) {
    val context = LocalContext.current
    // Keyed on item, so the flag is read from storage again when a different item is passed. After
    // a tap it is flipped locally instead of being reloaded.
    var isFavorite by remember(item) { mutableStateOf(loadFavorites(context).any { sameItem(it, item) }) }
    AdaptiveFocusableCard(onClick = { toggleFavorite(context, item); isFavorite = !isFavorite }, isTV = isTV) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder, contentDescription = null, tint = Color.Red)
            Spacer(Modifier.width(4.dp))
            Text(if (isFavorite) "Remove from favorites" else "Add to favorites", color = Color.White)
        }
    }
}

@Composable
fun FavoritesScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { isTvDevice(context) }
    // Read once while the screen stays composed, so a favourite toggled from this screen's own
    // items does not change this grid.
    val favorites = remember { loadFavorites(context) }
    Column(Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp)) {
        Text("Favorites", color = Color.White, fontSize = 24.sp)
        if (favorites.isEmpty()) {
            Text("No favorites yet", color = Color.White, modifier = Modifier.padding(top = 16.dp))
        }
        // Favourites of any type share one grid; openItem picks the target screen for each tap.
        LazyVerticalGrid(GridCells.Adaptive(150.dp)) {
            items(favorites) { item -> ItemCard(item, isTV) { openItem(navController, item) } }
        }
    }
}
