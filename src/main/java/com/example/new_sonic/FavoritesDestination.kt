/*
 * Shows FavoritesScreen for its route, passing only the navigation controller this class was built
 * with, so no route arguments reach the screen.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class FavoritesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        FavoritesScreen(navController)
    }
}
