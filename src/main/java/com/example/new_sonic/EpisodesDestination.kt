/*
 * Pulls the series id, name, season and episode index from the back stack entry and hands them to
 * ComposeEpisodes.
 */
package com.example.new_sonic

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class EpisodesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
                // Missing numbers become 0 and a missing name becomes an empty string. For the Int
                // values, Bundle.getInt already returns 0, so the elvis applies only when
                // arguments is null.
                val serieId = backStackEntry.arguments?.getInt("serieId") ?: 0
                val serieName = backStackEntry.arguments?.getString("serieName") ?: ""
                val season = backStackEntry.arguments?.getInt("season") ?: 0
                val episodeIndex = backStackEntry.arguments?.getInt("episodeIndex") ?: 0
                ComposeEpisodes(serieId, serieName, season, episodeIndex, navController)
    }
}
