package com.example.new_sonic

import android.content.Context
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable
fun TypeCard(
    title: String,
    imageRes: Int,
    isLoading: Boolean,
    isTV: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scales red, green and blue to 70% and leaves alpha unchanged. A channel value of 200 becomes
    // 140.
    val brightnessFactor = 0.70f
    val colorMatrix = remember {
        ColorMatrix().apply {
            // Start from the identity matrix
            set(
                floatArrayOf(
                    1f, 0f, 0f, 0f, 0f,   // Red
                    0f, 1f, 0f, 0f, 0f,   // Green
                    0f, 0f, 1f, 0f, 0f,   // Blue
                    0f, 0f, 0f, 1f, 0f    // Alpha
                )
            )

            // Apply brightness adjustment via a diagonal matrix
            val brightnessMatrix = ColorMatrix().apply {
                val b = brightnessFactor // Brightness factor
                set(
                    floatArrayOf(
                        b, 0f, 0f, 0f, 0f,
                        0f, b, 0f, 0f, 0f,
                        0f, 0f, b, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f    // Alpha remains 1
                    )
                )
            }

            // Combine brightness adjustment
            this.timesAssign(brightnessMatrix)
        }
    }

    Column(
        modifier = modifier
            .clickable(onClick = onClick)
    ){
        // The card takes 84% (TV) or 85% of the column height, and the rest holds the title. The
        // fraction only applies when the modifier gives the column a bounded height.
        Card(
            modifier = Modifier

                .fillMaxWidth()
                .fillMaxHeight(if (isTV) 0.84f else 0.85f), // Adjusted for TV

            shape = RoundedCornerShape(8.dp),
            elevation = CardDefaults.cardElevation(6.dp)
        ) {
            Box(
                modifier = Modifier.fillMaxSize()
            ) {
                // The placeholder is a fixed 150 dp tall and does not fill the card.
                if(isLoading){
                    // Placeholder while loading
                    PulsePlaceholder(
                        isTV = isTV,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(150.dp)
                    )
                }
                else {
                    Image(
                        painter = painterResource(id = imageRes),
                        contentDescription = title,
                        modifier = Modifier.fillMaxSize(),
                        colorFilter = ColorFilter.colorMatrix(colorMatrix),
                        contentScale = ContentScale.Crop
                    )
                }
                // Drawn after the image, so it lies on top. It is clear above 300 px, then darkens
                // to 70% black at the bottom edge, where an infinite endY resolves.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.Transparent,
                                    Color.Black.copy(alpha = 0.7f)
                                ),
                                startY = 300f,
                                endY = Float.POSITIVE_INFINITY // Pushes darkness towards the bottom
                            )
                        )
                )
            }
        }

        // Both branches give 14 sp. maxLines = 1 keeps a long title from pushing into the card
        // above.
        TvText(
            text = title,
            fontSize = (if (isTV) 14 else 14).sp,
            fontWeight = FontWeight.Bold,
            color = 0xFFFFFFFF,
            align = TextAlign.Center,
            modifier= Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 16.dp)
            , maxLines = 1
        )

    }


}

@Composable
fun ProgressLoader(progress: Float, gifRes: Int) {
    // progress is a fraction from 0 to 1, and the indicator draws that share of a full circle.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // GIF Image
        Image(
            painter = rememberAsyncImagePainter(model = gifRes),
            contentDescription = "Loading GIF",
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
        )

        // Progress Bar
        CircularProgressIndicator(
            progress = progress,
            modifier = Modifier.size(140.dp), // Slightly larger to wrap around GIF
            color = Color.White,
            strokeWidth = 6.dp
        )
    }
}

/**
 * Calls onStepChanged(1) at 5 s and then onStepChanged(2) at 10 s. Step 0 is never reported, so
 * the caller must start there. delay is cancellable, so cancelling the coroutine stops any
 * remaining steps.
 */
suspend fun startGuidedTour(onStepChanged: (Int) -> Unit) {
    // Move to each step after a delay
    repeat(2) { step ->
        delay(5000)
        onStepChanged(step + 1)
    }
}

@Composable
fun ServiceCard(imagePath: Any?, gifPath: String, isLoading: Boolean, isTV: Boolean, onTap: () -> Unit, isNetwork: Boolean) {
    Card(
        modifier = Modifier
            .width(if (isTV) 110.dp else 110.dp)
            .clickable { onTap() },
        shape = RoundedCornerShape(8.dp),
        elevation = CardDefaults.cardElevation(6.dp)
    ) {
        Box(modifier = Modifier.background(Color.Transparent)) {

            if(isLoading){
                // Placeholder while loading
                PulsePlaceholder(
                    isTV = isTV,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(130.dp)
                )
            }
            else {

                if (isNetwork) { // Only animate for network images
                    // Load Animated GIF using Coil's AsyncImage
                    AsyncImage(
                        model = when (imagePath) {
        is String -> if (imagePath.isNotEmpty()) {
            ImageRequest.Builder(LocalContext.current)
                .data(imagePath)
                .build()
        } else {
            null // Invalid URL, return null
        }
        else -> null // Return null for non-String values
    },

                        contentDescription = "GIF Image",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp)
                            .clip(RoundedCornerShape(5.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {

                    // Non-GIF images from local resources
                    Image(
                        painter = painterResource(
                            id = imagePath as? Int ?: R.drawable.default_image
                        ),
                        contentDescription = "Image",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(130.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }

        }
    }
}

@Composable
fun GuidedOverlay(currentStep: Int, typeCardsKey: String, serviceCardsKey: String, onDismiss: () -> Unit) {

    // Track each card's position
    val cardPositions = remember { mutableStateMapOf<String, androidx.compose.ui.geometry.Rect>() }

    // Dimmed background
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))) {

        // Highlight for the current step
        val highlightRect = cardPositions[typeCardsKey]

        // Determine message & position
        val message = when (currentStep) {
            // Any step other than 0 or 1, including the final 2 from startGuidedTour, gives an
            // empty message while the card still shows.
            0 -> "Get All Movies from your iptv "
            1 -> "Movies | Series | Live TV | Channels"
            else -> ""
        }

        // With no recorded rect under typeCardsKey, no highlight is drawn and only the dimming and
        // message show.
        if (highlightRect != null) {
            Box(
                modifier = Modifier
                    .absoluteOffset(
                        x = highlightRect.left.dp,
                        y = highlightRect.top.dp
                    )
                    .size(
                        width = highlightRect.width.dp,
                        height = highlightRect.height.dp
                    )
                    .background(
                        Brush.linearGradient(
                            colors = listOf(
                                Color.Black.copy(alpha = 0.2f),  // Light Black
                                Color.Black.copy(alpha = 0.3f)
                            )
                        ),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .graphicsLayer {
                        shape = RoundedCornerShape(12.dp)
                        clip = true
                        shadowElevation = 20.dp.toPx()
                    }
                    .padding(8.dp)
            )
        }

        // The actual text and user input
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Show Highlight Text based on step
            Card(
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.DarkGray),
                modifier = Modifier
                    .padding(  bottom = 64.dp)

                    .background(Color.DarkGray, shape = RoundedCornerShape(8.dp)),
                elevation = CardDefaults.cardElevation(4.dp)
            ) {

                TvText(
                    text = message, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    color = 0xFFFFFFFF,
                    align = TextAlign.Center,
                    modifier = Modifier
                        .padding(16.dp)
                )
            }


        }

        // OK Gotit Button
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.BottomStart
        ) {
            Button(
                onClick = { onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) {
                TvText(
                    text = "OK, got it", fontWeight = FontWeight.Bold,
                    color = 0x000000,
                    align = TextAlign.Center,
                    modifier = Modifier

                )
            }

        }
    }
}

suspend fun fetchExpireDate(context: Context, onResult: (String) -> Unit) {
    val sharedPref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val expDate = sharedPref.getString("exp_date", null)

    Log.d("debug exp date", expDate.toString())
    try {
        // A missing key counts as lifetime access, the same as "N/A" and unparseable dates.
        if (expDate == null){
            onResult("Lifetime Access")
        }

        else {
            // Handle "N/A" explicitly at the start
            if (expDate.equals("N/A", ignoreCase = true)) {
                onResult("Lifetime Access")
                // Returning from inside the try ends the function, so each path calls onResult
                // once.
                return
            }

            // Validate the date
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // With leniency off, a month of 15 or a day of 36 throws ParseException instead of
            // rolling over into the next year or month. The catch below turns that into "Lifetime
            // Access".
            sdf.isLenient = false // This will catch invalid dates like 2025-15-36
            // parse(String) reads from the start of the text and may ignore trailing characters,
            // so "yyyy-MM-dd" followed by extra text can still parse.
            val expirationDate = sdf.parse(expDate)
            val currentDate = Calendar.getInstance().time
// Compare with the current date
            if (expirationDate != null) {
                // Calculate the difference in milliseconds
                val timeDifferenceMillis = expirationDate.time - currentDate.time
                // Convert milliseconds to days
                val daysToGo = timeDifferenceMillis / (1000 * 60 * 60 * 24)

                // The test is strictly greater than zero, so a result of exactly 0 days counts as
                // expired.
                val formatted =
                    if (daysToGo > 0L) "Expire in $daysToGo days" else "Expired"

                onResult(formatted)
            } else {
                onResult("Lifetime Access") // If no date was parsed
            }

        }


    }
    catch (e: Exception) {
        Log.e("fetchExpireDate", "Error parsing date: ${e.message}")
        onResult("Lifetime Access") // For invalid dates like 2025-15-36
    }
}


// Function to fetch special services


suspend fun fetchSpecialServices(
    apiService: ApiService,
    onResult: (List<Map<String, Any>>) -> Unit
) {
    // Any exception gives an empty list, so callers cannot tell a failed request from an empty
    // result.
    try {
        val response = apiService.getKidsSpecialService(false, true)
        onResult(response) // Return fetched data via callback
    } catch (e: Exception) {
        println("Error fetching special services: $e")
        onResult(emptyList()) // Return empty list on error
    }
}

fun loadMapFromSharedPreferences(context: Context): Map<Int, Boolean> {
    val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val jsonString = sharedPreferences.getString("id_bool_map", null) // Get JSON from Preferences

    return if (jsonString != null) {
        try {
            // Convert JSON String back to a map
            val jsonObject = JSONObject(jsonString)
            val map = mutableMapOf<Int, Boolean>()

            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // getBoolean throws JSONException for a value it cannot read as a boolean. That
                // discards the whole map, not just the one entry.
                val boolValue = jsonObject.getBoolean(key)
                // Keys must be decimal integer strings. A failed toInt() throws
                // NumberFormatException, which this catch does not cover, so it reaches the
                // caller.
                map[key.toInt()] = boolValue
            }

            map
        } catch (e: JSONException) {
            println("Error parsing JSON: $e")
            emptyMap()
        }
    } else {
        // With no stored JSON, the result is an empty map and nothing is written back.
        emptyMap()
    }
}

@Composable
fun ExitConfirmationDialog(
    onDismiss: () -> Unit,  // Callback when dialog is dismissed
    onConfirm: () -> Unit, // Callback when user confirms exit
    isTV: Boolean
) {
    // Tapping outside the dialog or pressing Cancel both call onDismiss. Only the Exit button
    // calls onConfirm.
    AlertDialog(
        modifier = Modifier.background(Color.White, shape = RoundedCornerShape(8.dp)),
        containerColor = Color.White,
        onDismissRequest = onDismiss,
        title = {
            TvText(
                "Exit",
                color = 0xFF000000,
                fontFamily = null,
                fontWeight = FontWeight.Bold,
                fontSize = if (isTV) 24.sp else 16.sp,
            )
        },
        text = {
            TvText(
                "Press the back button again to exit the app.",
                color = 0xFF000000,
                fontFamily = null,
                fontWeight = FontWeight.Bold,
                fontSize = if (isTV) 16.sp else 14.sp,
            )
        },
        confirmButton = {
            Button(
                modifier = Modifier.padding(top = 16.dp),
                onClick = onConfirm
            ) {
                TvText(
                    "Exit",
                    color = 0xFFFFFFFF,
                    fontFamily = null,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isTV) 16.sp else 14.sp,
                )
            }
        },
        dismissButton = {
            Button(
                modifier = Modifier.padding(top = 16.dp),
                onClick = onDismiss
            ) {
                TvText(
                    "Cancel",
                    color = 0xFFFFFFFF,
                    fontFamily = null,
                    fontWeight = FontWeight.Bold,
                    fontSize = if (isTV) 16.sp else 14.sp,
                )
            }
        }
    )
}

// Helper: Save IDs to shared preferences
fun saveIdsToPrefs(
    context: Context,
    movies: List<Int>,
    series: List<Int>,
    channels: List<Int>
) {
    // apply() updates the in-memory preferences at once and writes to disk later, so a read right
    // after this call already sees the new sets.
    val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Turning each list into a set drops duplicates and ordering. [3, 3, 1] is stored as {"1",
    // "3"}, and readers must convert the strings back to Int.
    sharedPreferences.edit()
        .putStringSet("moviesIds", movies.map { it.toString() }.toSet())
        .putStringSet("seriesIds", series.map { it.toString() }.toSet())
        .putStringSet("channelsIds", channels.map { it.toString() }.toSet())
        .apply()  // Apply changes asynchronously
}

// Helper extension function to convert JSONArray to List<Int>
fun JSONArray.toIntList(): List<Int> {
    val list = mutableListOf<Int>()
    // An empty array gives an empty list. An element getInt cannot convert throws JSONException,
    // and no partial list is returned.
    for (i in 0 until length()) {
        list.add(getInt(i))
    }
    return list
}
