/*
 * Builds the player screen from navigation arguments and passes everything to ComposePlayer: a
 * single item, an item list, a full category list, and the category name and id. The JSON
 * arguments are decoded with Gson first. When the route does not carry the two lists, they fall
 * back to strings saved in the "channel_player_prefs" preferences file. That fallback is skipped
 * when the entry is flagged as a favorite or search navigation.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ComposePlayerDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                val context = LocalContext.current
                val sharedPreferences = context.getSharedPreferences("channel_player_prefs", Context.MODE_PRIVATE)
                val gson = Gson()

                // Check if this is a favorite or search navigation
                val isFavoriteOrSearch = backStackEntry.arguments?.getBoolean("isFavoriteOrSearch") ?: false

                // Decode all parameters from arguments or SharedPreferences
                val itemJson = backStackEntry.arguments?.getString("item")
                // A list passed as an argument always wins. The stored copy is read only when the
                // argument is absent and isFavoriteOrSearch is false, so favorite or search
                // entries never pick up lists from preferences.
                val itemsJson = backStackEntry.arguments?.getString("items") ?: if (!isFavoriteOrSearch) sharedPreferences.getString("channel_items", null) else null
                val allItemsJson = backStackEntry.arguments?.getString("allItems") ?: if (!isFavoriteOrSearch) sharedPreferences.getString("channel_all_categories", null) else null
                val category = backStackEntry.arguments?.getString("category")
                // Bundle.getInt returns 0 for a missing key, so categoryId is null only when the
                // entry has no arguments bundle at all.
                val categoryId = backStackEntry.arguments?.getInt("categoryId")

                // Parse JSON arguments into appropriate types; invalid JSON yields null
                val itemMap = itemJson?.let {
                    try {
                        // The anonymous TypeToken subclass keeps the generic type at runtime, so
                        // Gson knows to build a HashMap with String keys instead of working from
                        // an erased type.
                        gson.fromJson<HashMap<String, Any>>(it, object : TypeToken<HashMap<String, Any>>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                }

                val items = itemsJson?.let {
                    try {
                        gson.fromJson<ArrayList<HashMap<String, Any>>>(it, object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                }

                val allItems = allItemsJson?.let {
                    try {
                        gson.fromJson<ArrayList<HashMap<String, Any>>>(it, object : TypeToken<ArrayList<HashMap<String, Any>>>() {}.type)
                    } catch (e: Exception) {
                        null
                    }
                }

                // Call ComposePlayer with decoded arguments
                ComposePlayer(itemMap, category, categoryId, items, allItems, navController)
    }
}
