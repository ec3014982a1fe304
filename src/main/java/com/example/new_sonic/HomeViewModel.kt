/*
 * Keeps the home screen's state as Compose state, so each field that loadData sets redraws the
 * screen. loadData runs the app setup and reloads the three id lists in its callback. It then
 * fetches the expiry date and the special services, and finally decides whether the PIN dialog
 * must show. An exception stops the remaining steps and is logged, and isLoading is cleared in
 * every case.
 */
package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {
    var moviesIds by mutableStateOf(emptyList<Int>())
    var seriesIds by mutableStateOf(emptyList<Int>())
    var channelsIds by mutableStateOf(emptyList<Int>())
    var progress by mutableFloatStateOf(0f)
    // A new model always loads, so the loader shows from the start.
    var isLoading by mutableStateOf(true)
    var expDate by mutableStateOf("")
    var specialServices by mutableStateOf(emptyList<Map<String, Any>>())
    var showPinDialog by mutableStateOf(false)
    var tempPinInput by mutableStateOf("")

    suspend fun loadData(apiService: ApiService, context: Context) {
        // Set again here so a second call, such as a refresh, shows the loader while it runs.
        isLoading = true
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        try {
            initializeApp(apiService, context) {
                moviesIds = savedIds(context, "moviesIds")
                seriesIds = savedIds(context, "seriesIds")
                channelsIds = savedIds(context, "channelsIds")
            }
            fetchExpireDate(context) { expDate = it }
            fetchSpecialServices(apiService) { specialServices = it }
            // The PIN dialog is shown only while no mature content PIN is saved in AppPrefs.
            showPinDialog = prefs.getString("mature_content_pin", null) == null
        } catch (e: Exception) {
            Log.e("HomeViewModel", "Loading failed", e)
        } finally {
            // Cleared in finally so the loader goes away even after a failure.
            isLoading = false
        }
    }
}

/** The ids that saveIdsToPrefs saved under key ("moviesIds", "seriesIds" or "channelsIds"). */
fun savedIds(context: Context, key: String): List<Int> =
    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        .getStringSet(key, emptySet())!!.mapNotNull { it.toIntOrNull() }
