package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import org.json.JSONArray

/**
 * Linear easing over 1000 ms moves the value at a constant rate, so a 0-to-1 progress reads 0.5 at
 * 500 ms.
 */
private fun linearProgressAnimation(): AnimationSpec<Float> {
    return tween(
        durationMillis = 1000, // 1 second for the progress effect
        delayMillis = 0,       // No delay, start immediately
        easing = LinearEasing  // Linear easing for simplicity
    )
}
@Composable
fun GuidedOverlay(currentStep: Int, typeCardsKey: String, serviceCardsKey: String, onDismiss: () -> Unit) {
    // Any step other than 0 or 1, including negative ones, falls through to the final message, the
    // same fallback as the image below.
    val text = when (currentStep) {
        0 -> "Explore different types of content here!"
        1 -> "Choose your favorite streaming service here!"
        else -> "Have fun watching!"
    }

    val image = when (currentStep) {
        0 -> R.drawable.sonic_pointing_up
        1 -> R.drawable.sonic_pointing_down
        else -> R.drawable.sonic_ok
    }
    val position = when (currentStep) {
        0 -> Alignment.BottomCenter
        else -> Alignment.Center
    }

    // Apply consistent background color for the overlay
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)) // Consistent semitransparent background
            .zIndex(3f), // Higher zIndex to cover other elements
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .align(position), // Set the position for the column
            verticalArrangement = Arrangement.Center, // Center content vertically
            horizontalAlignment = Alignment.CenterHorizontally // Center content horizontally
        ) {
            // Display the image
            Image(
                painter = painterResource(id = image),
                contentDescription = null,
                modifier = Modifier.height(100.dp) // Adjust size as needed
            )

            // Add spacing between the image and the text
            Spacer(modifier = Modifier.height(10.dp))

            // Display the explanatory text
            Text(
                text = text,
                color = Color.White,
                fontSize = 18.sp, // Adjust font size as needed
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center // Center text alignment
            )
        }
    }
}

suspend fun initializeApp(apiService: ApiService, context: Context, onComplete: (Map<String, Any>) -> Unit) {
    // 1. Загружаем состояние bouquets
    val prefsMap = loadMapFromSharedPreferences(context)

    // 2. Фильтруем только включённые букеты
    val enabledIds = prefsMap.filterValues { it }.keys.toList()

    // 3. Извлекаем настройку из SharedPreferences
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // A missing key reads as false.
    val hideMature = prefs.getBoolean("hide_mature_content", false)

    // 4. Список ID, которые нужно отфильтровать (если включен родительский контроль)
    val matureBouquetIds = listOf(269, 268, 59, 57, 47, 34, 10)

    // 5. Фильтруем список ID в зависимости от настройки
    val filteredEnabledIds = if (!hideMature) {
        enabledIds.filterNot { it in matureBouquetIds }
    } else {
        enabledIds
    }

    // 6. Получаем букеты с API
    val bouquetsResponse = apiService.getBouquets(enabledIds = filteredEnabledIds)

    // 7. Извлекаем данные по ID
    val allMoviesRaw = bouquetsResponse["all_movies_ids"]
    val allSeriesRaw = bouquetsResponse["all_series_ids"]
    val allChannelsRaw = bouquetsResponse["all_channels_ids"]

    // The IDs are saved only when all three fields are JSON arrays. If any one is missing or of
    // another type, none of the three lists is saved.
    if (
        allMoviesRaw is org.json.JSONArray &&
        allSeriesRaw is org.json.JSONArray &&
        allChannelsRaw is org.json.JSONArray
    ) {
        val allMovies = allMoviesRaw.toIntList()
        val allSeries = allSeriesRaw.toIntList()
        val allChannels = allChannelsRaw.toIntList()

        saveIdsToPrefs(context, allMovies, allSeries, allChannels)
    } else {
        Log.e("initializeApp", "Missing or invalid data for movie/series/channel IDs")
    }

    // This runs on both branches with the full response, so callers get it even when the ID lists
    // were not saved.
    onComplete(bouquetsResponse)

    fun JSONArray.toIntList(): List<Int> {
        val list = mutableListOf<Int>()
        for (i in 0 until this.length()) { // Используем `this`, чтобы ссылаться на текущий объект JSONArray
            // getInt throws JSONException for a non-numeric element, so one bad ID ends
            // initializeApp before onComplete is called.
            list.add(this.getInt(i))
        }
        return list
    }
}

suspend fun checkFirstTime(context: Context): Boolean {
    val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Only the first call that finds no stored value returns true. The flag is then written as
    // false, so every later call returns false.
    val isFirstTime = sharedPreferences.getBoolean("isFirstTime2", true) // true, если первый запуск

    if (isFirstTime) {
        // После первого запуска сохраняем значение в SharedPreferences
        sharedPreferences.edit().putBoolean("isFirstTime2", false).apply()
    }

    return isFirstTime // Возвращаем, первый ли это запуск
}
