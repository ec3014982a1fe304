/*
 * Decodes the movie item passed as a JSON route argument into a map, logs it, and shows
 * ComposeMovies with it.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class MovieItemsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                val itemJson = backStackEntry.arguments?.getString("item")
                // Every failure path yields an empty map rather than null, so ComposeMovies always
                // receives a non-null map. This covers a missing argument, JSON that decodes to
                // null such as the text "null", and a Gson parse exception.
                val itemMap: HashMap<String, Any> = try {
                    if (itemJson != null) {
                        Gson().fromJson<HashMap<String, Any>?>(itemJson, object : TypeToken<HashMap<String, Any>>() {}.type) ?: hashMapOf()
                    } else hashMapOf()
                } catch (e: Exception) {
                    hashMapOf()
                }
                Log.d("itemMap movie", "Parsed itemMap: $itemMap")
                ComposeMovies(itemMap, navController = navController)
    }
}
