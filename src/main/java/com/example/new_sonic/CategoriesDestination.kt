/*
 * Reads the category route arguments from a back stack entry and shows CategoriesScreen with them.
 * The optional specialService argument arrives as a JSON string and is turned into a map before
 * the screen gets it.
 */
package com.example.new_sonic

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.json.JSONObject

class CategoriesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                val type = backStackEntry.arguments?.getString("type") ?: ""
                val specialServiceJson = backStackEntry.arguments?.getString("specialService")
                val watchProvider = backStackEntry.arguments?.getString("watchProvider")

                // Blank text and the literal string "null" both count as absent, so the screen
                // gets null without a parse attempt. Malformed JSON is logged and also becomes
                // null.
                val specialService = specialServiceJson
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?.let {
                        try {
                            JSONObject(it).toMap()
                        } catch (e: Exception) {
                            Log.e("Navigation", "Error parsing specialService", e)
                            null
                        }
                    }

                CategoriesScreen(navController, type, specialService, watchProvider)
    }
}
