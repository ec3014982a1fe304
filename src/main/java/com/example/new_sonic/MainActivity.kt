/*
 * Hosts the whole app in one Compose navigation graph that starts on the splash screen. It also
 * finishes the VPN start-up once the user has answered the system consent dialog. Routes pass
 * their data as path segments or optional query parameters, and the screens build matching route
 * strings when they navigate, so a renamed parameter has to change on both sides. Several
 * destinations are values built from the NavController and then invoked with the composable scope
 * and the back-stack entry.
 */
package com.example.new_sonic

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * onActivityResult acts only on results that carry this code, so the VPN consent request has to be
 * started with the same value.
 */
const val VPN_REQUEST_CODE = 1001

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                NavHost(navController = navController, startDestination = "splash") {
                    composable("splash") { SplashScreen(navController) }
                    composable("login") { LoginScreen(navController) }
                    composable("home") { HomeScreen(navController) }
                    // type is a required path segment. specialService and watchProvider may be
                    // left out and then read as null, as in
                    // categories_screen/cinema?specialService=x.
                    composable(
                        "categories_screen/{type}?specialService={specialService}&watchProvider={watchProvider}",
                        arguments = listOf(navArgument("type") { type = NavType.StringType }, optionalString("specialService"), optionalString("watchProvider"))
                    ) { CategoriesDestination(navController)(this, it) }
                    // Every player parameter is optional, so a bare player?item=... route gets
                    // categoryId 0 and isFavoriteOrSearch false.
                    composable(
                        "player?item={item}&items={items}&allItems={allItems}&category={category}&categoryId={categoryId}&isFavoriteOrSearch={isFavoriteOrSearch}",
                        arguments = listOf(
                            optionalString("item"), optionalString("items"), optionalString("allItems"), optionalString("category"),
                            navArgument("categoryId") { type = NavType.IntType; defaultValue = 0 },
                            navArgument("isFavoriteOrSearch") { type = NavType.BoolType; defaultValue = false }
                        )
                    ) { ComposePlayerDestination(navController)(this, it) }
                    composable("movie_items?item={item}", arguments = listOf(optionalString("item"))) { MovieItemsDestination(navController)(this, it) }
                    // All four segments are required and three must parse as integers, so a route
                    // with a non-numeric season does not match this destination.
                    composable(
                        "episodes/{serieId}/{serieName}/{season}/{episodeIndex}",
                        arguments = listOf(
                            navArgument("serieId") { type = NavType.IntType },
                            navArgument("serieName") { type = NavType.StringType },
                            navArgument("season") { type = NavType.IntType },
                            navArgument("episodeIndex") { type = NavType.IntType }
                        )
                    ) { EpisodesDestination(navController)(this, it) }
                    composable("favorites") { FavoritesDestination(navController)(this, it) }
                    // With no argument list the segment is read as a string, and a missing one
                    // becomes an empty type.
                    composable("search/{type}") { SearchScreen(navController, it.arguments?.getString("type") ?: "") }
                    composable("user_info") { UserInfoScreen(navController) }
                }
            }
        }
    }

    // The VPN consent dialog that VpnManager.requestVpnPermission opens answers here.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refused consent, meaning any result other than RESULT_OK, leaves the VPN off. The
        // username comes from the login prefs and is empty when none is saved.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            val username = getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("username", "") ?: ""
            VpnManager(this).connect(username)
        }
    }
}

/**
 * Declares a nullable string argument whose default is null, so an omitted query parameter reaches
 * the screen as null instead of failing the route match.
 */
private fun optionalString(name: String): NamedNavArgument =
    navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null }
