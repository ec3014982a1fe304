/*
 * Shows a column of categories beside a grid of the selected category's items. The first effect
 * fills the categories once per type and selects the first one. Each change of selection runs the
 * second effect, which reloads the items, so selection is the only thing that drives item loading.
 * loadCategories picks the source: provider genres, the kids services, a special service passed
 * in, or the plain category endpoint. It tags every category with its item type. loadItems keeps
 * only items whose ids were saved for their type. Tapping a channel saves the current lists before
 * the player opens.
 */
package com.example.new_sonic

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.google.gson.Gson
import org.json.JSONArray

/**
 * The categories of a type ("channels", "series", "movies", "kids"), of a special service or of a
 * watch provider ("provider"), and the items of the chosen one that the user's bouquets allow.
 */
@Composable
fun CategoriesScreen(navController: NavController, type: String, specialService: Map<String, Any>?, watchProvider: String?) {
    val context = LocalContext.current
    val apiService = remember { ApiService(context) }
    val isTV = remember { isTvDevice(context) }
    val categories = remember { mutableStateListOf<Map<String, Any>>() }
    val items = remember { mutableStateListOf<Map<String, Any>>() }
    var selected by remember { mutableStateOf<Map<String, Any>?>(null) }
    var message by remember { mutableStateOf("Loading...") }

    // Setting selected to the first category is what starts the item load below. An empty result
    // leaves selected null, so no items load and "No categories" stays.
    LaunchedEffect(type) {
        message = try {
            categories.addAll(loadCategories(apiService, type, specialService, watchProvider))
            selected = categories.firstOrNull()
            if (categories.isEmpty()) "No categories" else ""
        } catch (e: Exception) {
            "Could not load categories"
        }
    }
    // Runs whenever selected changes. The list is cleared first so the old category's items are
    // gone while the new ones load. A null selection returns early and leaves the message as it
    // was.
    LaunchedEffect(selected) {
        val category = selected ?: return@LaunchedEffect
        items.clear()
        message = try {
            items.addAll(loadItems(apiService, context, category))
            if (items.isEmpty()) "Nothing to show" else ""
        } catch (e: Exception) {
            "Could not load items"
        }
    }

    Column(Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title comes from the special service's name, then the provider, then the type
            // with its first letter capitalised; for example, "movies" becomes "Movies".
            val title = specialService?.get("name") ?: watchProvider ?: type.replaceFirstChar { it.uppercase() }
            Text(title.toString(), color = Color.White, fontSize = 24.sp, modifier = Modifier.weight(1f))
            // Search is offered only for the three plain types, so kids, provider and
            // special-service screens have no search.
            if (type in listOf("channels", "series", "movies")) {
                AdaptiveFocusableCard(onClick = { navController.navigate("search/$type") }, isTV = isTV) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Search, contentDescription = null, tint = Color.White)
                        Text("Search", color = Color.White)
                    }
                }
            }
        }
        if (message.isNotEmpty()) Text(message, color = Color.White)
        Row {
            LazyColumn(Modifier.width(if (isTV) 220.dp else 140.dp)) {
                items(categories) { category ->
                    AdaptiveFocusableCard(onClick = { selected = category }, isTV = isTV, modifier = Modifier.fillMaxWidth()) {
                        // category == selected compares the maps by content, so an equal map from
                        // a later load is still highlighted.
                        Text(
                            category["name"].toString(),
                            color = if (category == selected) Color(0xFFF7D023) else Color.White
                        )
                    }
                }
            }
            LazyVerticalGrid(GridCells.Adaptive(if (isTV) 180.dp else 120.dp)) {
                items(items) { item ->
                    ItemCard(item, isTV) {
                        if (item["type"] == "channels") {
                            // The player reads the category's channels and the channel categories from here.
                            context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE).edit()
                                .putString("channel_items", Gson().toJson(items.toList()))
                                .putString("channel_all_categories", Gson().toJson(categories.filter { it["type"] == "channels" }))
                                .apply()
                            // Falls back to an empty map so the route can still be built. itemId
                            // then gives 0 and the name becomes the text "null".
                            val category = selected ?: emptyMap()
                            // These arguments replace openItem's default
                            // "&isFavoriteOrSearch=true" and give the player the category name and
                            // id the channel came from.
                            openItem(navController, item, "&category=${Uri.encode(category["name"].toString())}&categoryId=${itemId(category)}")
                        } else {
                            openItem(navController, item)
                        }
                    }
                }
            }
        }
    }
}

private suspend fun loadCategories(
    apiService: ApiService,
    type: String,
    specialService: Map<String, Any>?,
    watchProvider: String?
): List<Map<String, Any>> = when {
    // A missing provider is sent as an empty string instead of being left out.
    type == "provider" -> apiService.getProviderGenres(watchProvider ?: "")
    // Kids categories come from every service the server returns for kids=true, joined in the
    // server's order and grouped per service as movies, then series, then channels.
    type == "kids" -> apiService.getKidsSpecialService(true, false)
        .flatMap { serviceCategories(it, "movies_categories", "series_categories", "channels_categories") }
    // A special service passed in already holds its category arrays, so no request is made. Its
    // keys are capitalised, unlike the lowercase keys of the kids services.
    specialService != null -> serviceCategories(specialService, "Movies", "Series", "Channels")
    else -> apiService.getCategories(type).map { it + ("type" to type) }
}

/** A service's category lists, each category marked with the type of its items. */
private fun serviceCategories(service: Map<String, Any?>, moviesKey: String, seriesKey: String, channelsKey: String) =
    listOf(moviesKey to "movies", seriesKey to "series", channelsKey to "channels").flatMap { (key, type) ->
        val array = service[key] as? JSONArray ?: JSONArray()
        (0 until array.length()).map { array.getJSONObject(it).toMap() + ("type" to type) }
    }

/** A category's items (a watch provider's genre holds its own), only the ids saved for the user's bouquets. */
private suspend fun loadItems(apiService: ApiService, context: Context, category: Map<String, Any>): List<Map<String, Any>> {
    // Provider genres carry their items inline as a JSONArray. Any other category is fetched by
    // its type and id.
    val embedded = category["items"] as? JSONArray
    val all = if (embedded != null) {
        (0 until embedded.length()).map { embedded.getJSONObject(it).toMap() }
    } else {
        apiService.getCategoryItems(category["type"].toString(), itemId(category))
    }
    // The key comes from each item's own type; for example, an item of type "movies" is checked
    // against "moviesIds". An item without a type is checked against "nullIds".
    return all.filter { itemId(it) in savedIds(context, "${it["type"]}Ids") }
}

/**
 * A tile with the item's image above its name, which wraps to at most two lines. The image is
 * taller on TV, and a missing name shows as "null".
 */
@Composable
fun ItemCard(item: Map<String, Any?>, isTV: Boolean, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV, modifier = Modifier.padding(4.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = item["image"],
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(if (isTV) 120.dp else 80.dp).background(Color.DarkGray)
            )
            Text(item["name"].toString(), color = Color.White, maxLines = 2)
        }
    }
}
