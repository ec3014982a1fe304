/*
 * Builds the Compose home screen and the helpers it calls: a header with a drawer button, an
 * expiry label and a live clock, four category cards, a horizontal row of service cards, and
 * overlays for loading, the drawer, a first-run tour, exit confirmation and PIN setup. HomeScreen
 * keeps short-lived UI flags in remembered Compose state and reads data and loading progress from
 * HomeViewModel. On first entry with no IDs in the ViewModel, it animates the loader to full and
 * then calls loadData. Taps go through onNavigateToCategories or onNavigateToProviderGenres, which
 * build navigation routes with URL-encoded arguments. Several helpers read or write the private
 * "AppPrefs" SharedPreferences file: the first-run flag, the PIN, the bouquet map, the expiry date
 * and the saved ID sets.
 */
package com.example.new_sonic

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import org.json.JSONObject
import java.net.URLEncoder
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.platform.LocalConfiguration
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.zIndex
import org.json.JSONArray
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import coil.compose.AsyncImage
import org.json.JSONException

@Composable
fun HomeScreen(navController: NavController) {
    // Tied to this composition, so coroutines launched from the Back handler or the drawer's
    // reload callback are cancelled when HomeScreen leaves composition.
    val scope = rememberCoroutineScope()
    // viewModel() returns the same HomeViewModel instance from the nearest ViewModelStoreOwner, so
    // progress, loading flags and loaded IDs survive recomposition and configuration changes,
    // while the remembered vars below reset with the composition.
    val viewModel: HomeViewModel = viewModel()
    val context = LocalContext.current
    // Requires HomeScreen to be hosted with an Activity as its context; the cast fails otherwise.
    // The Activity is used only for finish() when exit is confirmed.
    val activity = context as Activity
    // remember keeps one ApiService for this composition instead of creating a new one on every
    // recomposition; the same instance is passed to both loadData calls.
    val apiService = remember { ApiService(context) }

    // Set true only when checkFirstTime reports a first run, and set false only by GuidedOverlay's
    // dismiss callback, which removes the overlay.
    var isFirstTime by remember { mutableStateOf(false) }
    // Tour step read by GuidedOverlay: it starts at 0, and startGuidedTour raises it to 1 and then
    // 2, where the overlay's message becomes empty.
    var currentStep by remember { mutableIntStateOf(0) }
    // Assigning a fresh Calendar with a later time is what recomposes the clock and date texts,
    // because the state only notifies readers when it gets an unequal value.
    var currentTime by remember { mutableStateOf(Calendar.getInstance()) }
    // Opened by the menu button's handlers and closed by the scrim tap, the Back handler or
    // CustomDrawer's close callback; it is also a key of the focus effect, so closing the drawer
    // restarts that effect.
    var isDrawerVisible by remember { mutableStateOf(false) }
    // Evaluated once per composition through isTvDevice; it switches card sizes, spacing and
    // dialog font sizes between TV and phone layouts.
    val isTV = remember { isTvDevice(context) }
    // Attached only to the Live TV card, ahead of that card's clickable, so requestFocus moves
    // focus onto the card's focus target.
    val liveTvFocusRequester = remember { FocusRequester() }
    // Set by the Back handler when the drawer is closed, and cleared by the dialog's dismiss
    // callback.
    var showExitConfirmation by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Runs once per second for as long as HomeScreen stays composed; the loop ends only when
        // the effect's coroutine is cancelled.
        while (true) { delay(1000); currentTime = Calendar.getInstance() }
    }
    // The guided overlay shows on the first run only; its steps advance every 5 seconds.
    LaunchedEffect(Unit) {
        // checkFirstTime stores false as soon as it returns true, so later launches skip the tour
        // unless the AppPrefs file is cleared.
        if (checkFirstTime(context)) {
            isFirstTime = true
            // startGuidedTour suspends for about 10 seconds. Running it in its own LaunchedEffect
            // keeps the clock and loading effects from waiting on it.
            startGuidedTour { currentStep = it }
        }
    }
    // Back reaches the Box's onKeyEvent only while something inside it has focus: the Live TV card
    // takes it once the cards are enabled, and again when the PIN dialog or the drawer closes.
    LaunchedEffect(viewModel.isLoading, viewModel.showPinDialog, isDrawerVisible) {
        if (!viewModel.isLoading && !viewModel.showPinDialog && !isDrawerVisible) liveTvFocusRequester.requestFocus()
    }

    LaunchedEffect(Unit) {
        // The fake progress and the load run only when all three ID lists in the ViewModel are
        // empty. Coming back to this screen while the same ViewModel still holds data skips both.
        if (viewModel.moviesIds.isEmpty() && viewModel.seriesIds.isEmpty() && viewModel.channelsIds.isEmpty()) {
            // Advance the loader in 5% steps until it is full, then load the data
            while (viewModel.progress < 1f) {
                delay(100)
                // Twenty steps of 0.05 take about 2 seconds. If float rounding leaves the sum just
                // under 1f, a 21st step runs and the clamp below caps the overshoot at exactly 1f.
                viewModel.progress += 0.05f
                if (viewModel.progress > 1f) viewModel.progress = 1f
            }
            // Called only after the bar has reached 1f, so the user sees a full bar before data
            // loading begins.
            viewModel.loadData(apiService, context)
        }

        while (true) { delay(1000); currentTime = Calendar.getInstance() }
    }
    Box(

        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Back is consumed in both branches, so the system never handles it while
                    // focus is inside this Box. The first press closes an open drawer; otherwise
                    // it shows the exit dialog.
                    if (isDrawerVisible) {
                        isDrawerVisible = false
                    } else {
                        scope.launch { showExitConfirmation = true }
                    }
                    true
                } else false
            }
    ) {
        // Drawn first, so every later child of the Box paints over this background image.
        Image(
            painter = painterResource(id = R.drawable.home_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // MAIN UI (always visible)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Top Row: Logo + Time/Date
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The menu button is wrapped three deep: the card's onClick, the Box's
                    // clickable and the IconButton each set isDrawerVisible to true, so whichever
                    // layer receives the click opens the drawer.
                    AdaptiveFocusableCard(
                        onClick = { isDrawerVisible = true },
                        isTV = isTV
                    ) {
                        Box(
                            modifier = Modifier
                                .clickable {
                                    Log.d("DrawerDebug", "Box area clicked")
                                    isDrawerVisible = true
                                }
                                .background(Color.Transparent)
                        ) {
                            IconButton(
                                onClick = {
                                    Log.d("DrawerDebug", "IconButton clicked")
                                    isDrawerVisible = true
                                },
                                modifier = Modifier.size(48.dp)
                            ) {
                                Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Image(
                        painter = painterResource(id = R.drawable.logo2),
                        contentDescription = "Logo",
                        modifier = Modifier.height(50.dp)
                    )
                }

               // The expiry row is hidden for an empty string or the exact text "N/A". This check
               // is case-sensitive, unlike the ignoreCase check in fetchExpireDate.
               if(viewModel.expDate.isNotEmpty() && viewModel.expDate!="N/A") {
                   Row(
                       verticalAlignment = Alignment.CenterVertically,
                       horizontalArrangement = Arrangement.Start
                   ) {
                       Icon(
                           imageVector = Icons.Default.DateRange,
                           contentDescription = "Date Range",
                           modifier = Modifier.size(20.dp),
                           tint = Color.Yellow
                       )
                       Spacer(modifier = Modifier.width(8.dp))
                       Text(
                           text = viewModel.expDate,
                           fontSize = 16.sp,
                           fontWeight = FontWeight.SemiBold,
                           style = TextStyle(
                               brush = Brush.horizontalGradient(
                                   listOf(Color.Yellow, Color(0xFFFFA500), Color(0xFFFF4500))
                               )
                           )
                       )
                   }
               }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // "HH:mm" gives 24-hour time with leading zeros, for example 09:05. A new
                    // formatter is built on every recomposition, which means once per second here.
                    val timeText = SimpleDateFormat("HH:mm").format(currentTime.time)
                    Text(timeText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    // Weekday and month names come from the device's default locale. The day of
                    // month is not zero-padded, so the text reads as weekday, day, month name and
                    // year.
                    Text("${currentTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())}, ${currentTime.get(Calendar.DAY_OF_MONTH)} ${currentTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())} ${currentTime.get(Calendar.YEAR)}",
                        color = Color.White, fontSize = 16.sp)
                }
            }

            Spacer(modifier = Modifier.height(if(isTV) 24.dp else 8.dp))
            // Type Cards Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // All four cards share isLoading, so they show placeholders together. Only Live TV
                // carries the focus requester that the focus effect targets, and each route value
                // is already lowercase.
                TypeCard("Live TV", R.drawable.tv_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "channels") }, Modifier.focusRequester(liveTvFocusRequester))
                TypeCard("Series", R.drawable.series_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "series") })
                TypeCard("Movies", R.drawable.movies_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "movies") })
                TypeCard("Kids", R.drawable.kids_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "kids") })
            }

            // Service Videos Row
            Spacer(modifier = Modifier.height(if(isTV) 70.dp else 22.dp))
            // Fixed services use an Int drawable as "icon" and isSpecial false, so tapping one
            // opens provider genres by its "name". allServices below puts the server's special
            // services first. It is recomputed only when viewModel.specialServices changes by
            // equals: "image_url" becomes "icon", a missing name becomes "Special Service", and
            // missing category lists become empty lists.
            val regularServices = listOf(
                mapOf("icon" to R.drawable.netflix_icon,"gif" to "http://203.0.113.10//static/service_videos/netflix_video.mp4", "name" to "Netflix", "isSpecial" to false),
                mapOf("icon" to R.drawable.apple_tv_icon,"gif" to "http://203.0.113.10//static/service_videos/apple_video.mp4", "name" to "Apple TV", "isSpecial" to false),
                mapOf("icon" to R.drawable.shahed_icon,"gif" to "http://203.0.113.10//static/service_videos/shahid_video.mp4", "name" to "Shahid VIP", "isSpecial" to false),
                mapOf("icon" to R.drawable.amazon_icon,"gif" to "http://203.0.113.10//static/service_videos/amazon_video.mp4", "name" to "Amazon Prime Video", "isSpecial" to false),
                mapOf("icon" to R.drawable.disney_icon,"gif" to "http://203.0.113.10//static/service_videos/disney_video.mp4", "name" to "Disney Plus", "isSpecial" to false),
                mapOf("icon" to R.drawable.crave_icon,"gif" to "http://203.0.113.10//static/service_videos/crave_video.mp4", "name" to "Crave", "isSpecial" to false),
                mapOf("icon" to R.drawable.paramount_icon,"gif" to "http://203.0.113.10//static/service_videos/paramount_video.mp4", "name" to "Paramount Plus", "isSpecial" to false),
                mapOf("icon" to R.drawable.google_play_icon,"gif" to "http://203.0.113.10//static/service_videos/google_play.mp4", "name" to "Google Play Movies", "isSpecial" to false),
                mapOf("icon" to R.drawable.amc_icon,"gif" to "", "name" to "AMC+", "isSpecial" to false),
                mapOf("icon" to R.drawable.cineplex_icon,"gif" to "", "name" to "Cineplex", "isSpecial" to false),
                mapOf("icon" to R.drawable.apple_tv_plus_icon,"gif" to "http://203.0.113.10//static/service_videos/apple_video.mp4", "name" to "Apple TV Plus", "isSpecial" to false),
            )

            // Combine both lists
            val allServices = remember(viewModel.specialServices) {
                // Force refresh when special services change
                viewModel.specialServices.map { service ->
                    mapOf(
                        "icon" to service["image_url"],
                        "gif" to "",
                        "name" to (service["name"] ?: "Special Service"),
                        "Movies" to (service["movies_categories"] ?: emptyList<Any>()),
                        "Series" to (service["series_categories"] ?: emptyList<Any>()),
                        "Channels" to (service["channels_categories"] ?: emptyList<Any>()),
                        "isSpecial" to true
                    )
                } + regularServices
            }

            // Container for service row
            LazyRow(
                modifier = Modifier
                    .height(100.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each map goes to the map-based ServiceCard overload, which picks the navigation
                // route from its "isSpecial" entry.
                items(allServices) { service ->
                    ServiceCard(service, viewModel,isTV, navController)
                }
            }
        }

        // While isLoading is true, this layer is drawn above the main column (zIndex 1). It dims
        // the screen and shows the progress bar at the bottom.
        if (viewModel.isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.54f))
                    .zIndex(1f)
                    .pointerInput(Unit) {}
                    .onPreviewKeyEvent { true }
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // Receives viewModel.progress, which the loading effect raises from 0 to 1 in
                    // 5% steps before loadData runs.
                    ProgressLoader(viewModel.progress, R.drawable.sonic_running)
                }
            }
        }


        // The drawer layer sits at zIndex 3, above the loader. A full-screen scrim closes it on
        // tap, and an 80 dp panel on the left holds CustomDrawer.
        if (isDrawerVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(3f)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.54f))
                        .clickable { isDrawerVisible = false }
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .width(80.dp)
                        .fillMaxHeight()
                        .background(Color(0xFF071934))
                ) {
                    CustomDrawer(
                        { isDrawerVisible = false },
                        navController,
                        isTV
                    ) {
                        // The reload is launched in HomeScreen's scope rather than in the drawer,
                        // so it keeps running after the drawer closes and stops only when
                        // HomeScreen leaves composition.
                        scope.launch { viewModel.loadData(apiService, context) }
                    }
                }
            }
        }

        // No zIndex is set here, so the tour overlay draws beneath the loader (zIndex 1) and the
        // drawer (zIndex 3) whenever those are shown. The two strings act as keys into the
        // overlay's position map.
        if (isFirstTime) GuidedOverlay(currentStep, "typeCards", "serviceCards") { isFirstTime = false }

        // Confirming finishes the hosting Activity; dismissing only clears the flag, so the next
        // Back press opens the dialog again.
        if (showExitConfirmation) {
            ExitConfirmationDialog(
                onDismiss = { showExitConfirmation = false },
                onConfirm = { activity.finish() },
                isTV=isTV
            )
        }

        // onDismissRequest does nothing, so Back or a tap outside cannot close this dialog. It
        // closes only when Save gets a trimmed PIN of 4 or more characters: " 12 " trims to "12"
        // and shows the toast, while "12345" is saved.
        if(viewModel.showPinDialog){
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    AdaptiveFocusableCard(
                        onClick = {
                            // SAVE AND DISMISS
                            val newPin = viewModel.tempPinInput.trim()
                            if (newPin.length >= 4) {
                                // 1. Save to local storage immediately
                                val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so a later read of "mature_content_pin"
                                // from the same file already sees the new PIN.
                                prefs.edit().putString("mature_content_pin", newPin).apply()

                                // 2. Close the dialog
                                viewModel.showPinDialog = false
                            } else {
                                Toast.makeText(context, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show()
                            }
                        },
                        isTV = isTV,
                    ) {
                        Text("Save", color = Color.White)
                    }
                },
                title = { Text("Set PIN") },
                text = {
                    OutlinedTextField(
                        value = viewModel.tempPinInput,
                        onValueChange = { viewModel.tempPinInput = it },
                        label = { Text("Enter PIN") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                ) }

            )
        }
    }
}

/**
 * The name falls back to "" when it is missing or not a String. Uri.encode turns spaces into %20,
 * so "My Service" is sent as "My%20Service". The specialService argument is the literal text
 * "null", and launchSingleTop keeps a second copy from stacking when that destination is already
 * on top.
 */
fun onNavigateToProviderGenres(navController: NavController, provider: Map<String, Any>) {
    val providerName = provider["name"] as? String ?: ""
    navController.navigate("categories_screen/provider?watchProvider=${Uri.encode(providerName)}&specialService=null") {
        launchSingleTop = true
    }
}

fun onNavigateToCategories(navController: NavController, value: String, specialService: Map<String, Any>? = null) {
    // The value is lowercased before encoding, and Uri.encode turns spaces into %20, which the
    // route decodes back, so "Sci Fi" arrives as "sci fi".
    val encodedValue = Uri.encode(value.lowercase())
    // JSONObject(map) turns the category lists into JSON arrays, and Uri.encode then escapes the
    // whole string. For example, {"name":"A B"} becomes %7B%22name%22%3A%22A%20B%22%7D. With no
    // special service, the route is just categories_screen/<value> with no query.
    val encodedSpecialService = specialService?.let { Uri.encode(JSONObject(it).toString()) }
    val route = buildString {
        append("categories_screen/$encodedValue")
        if (encodedSpecialService != null) {
            append("?specialService=$encodedSpecialService")
        }
    }
    navController.navigate(route) {
        launchSingleTop = true
    }
}

/**
 * Stacks three layers in one Box: a faint full-length bar, a blue bar at the animated progress,
 * and a 64 dp image that slides along with the blue bar's end.
 */
@Composable
fun ProgressLoader(progress: Float, gifRes: Int) {
    val context = LocalContext.current
    // The bar is 60% of the screen width, in dp as a Float. For example, 400 dp gives 240 dp, and
    // the same width is used for both bars and the image track.
    val screenWidth = LocalConfiguration.current.screenWidthDp * 0.6f
    // Each new progress value restarts a 1-second linear animation toward it. Because the loader
    // raises progress every 100 ms, the animation is retargeted before it finishes, so the shown
    // value trails the real one.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = linearProgressAnimation()
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 32.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Pinned at 1f with transparent track colours, this bar acts as the background track. The
        // blue bar declared after it draws on top.
        LinearProgressIndicator(
            progress = { 1.0f },
            modifier = Modifier.width(screenWidth.dp),
            color = Color.LightGray.copy(alpha = 0.5f),
            trackColor = Color.Transparent
        )

        LinearProgressIndicator(
            progress = { animatedProgress },
            modifier = Modifier.width(screenWidth.dp),
            color = Color.Blue,
            trackColor = Color.Transparent
        )

        Box(
            modifier = Modifier
                .width(screenWidth.dp)
                .height(64.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The offset of progress × width − 32 centres the 64 dp image on the bar's end. With a
            // 240 dp bar at 0.5, x is 88 dp, so the image spans 88 to 152 and is centred at 120.
            // At 0, half the image sits left of the bar.
            Image(
                painter = rememberAsyncImagePainter(
                    ImageRequest.Builder(context)
                        .data(gifRes)
                        .placeholder(R.drawable.sonic_running)
                        .crossfade(true)
                        .build()
                ),
                contentDescription = null,
                modifier = Modifier
                    .size(64.dp)
                    .offset(
                        x = (animatedProgress * screenWidth - 32).dp,
                        y = 0.dp
                    ),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Card widths used by TypeCard for phone and TV; the card heights are set inline there as 300 dp
 * and 280 dp.
 */
private val PHONE_CARD_WIDTH = 150.dp

private val PHONE_CARD_HEIGHT = 60.dp

private val TV_CARD_WIDTH = 220.dp

private val TV_CARD_HEIGHT = 90.dp

private fun linearProgressAnimation(): AnimationSpec<Float> {
    return tween(
        durationMillis = 1000, // 1 second for the progress effect
        delayMillis = 0,       // No delay, start immediately
        easing = LinearEasing  // Linear easing for simplicity
    )
}

/**
 * Reads the bouquet on/off map, keeps the enabled IDs, adjusts that list by the
 * "hide_mature_content" setting and fetches bouquets for it. The movie, series and channel ID
 * lists from the response are stored as string sets, and onComplete then receives the whole
 * response.
 */
suspend fun initializeApp(apiService: ApiService, context: Context, onComplete: (Map<String, Any>) -> Unit) {
    // 1. Загружаем состояние bouquets
    val prefsMap = loadMapFromSharedPreferences(context)

    // 2. Фильтруем только включённые букеты
    val enabledIds = prefsMap.filterValues { it }.keys.toList()

    // 3. Извлекаем настройку из SharedPreferences
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    // Defaults to false when the key has never been written.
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

    // All three entries must be JSONArray. If any one is missing or of another type, nothing is
    // saved and the sets stored earlier stay as they are, but onComplete still runs below.
    if (
        allMoviesRaw is org.json.JSONArray &&
        allSeriesRaw is org.json.JSONArray &&
        allChannelsRaw is org.json.JSONArray
    ) {
        // getInt accepts numbers and numeric strings; any other element throws JSONException,
        // which nothing in this function catches.
        val allMovies = allMoviesRaw.toIntList()
        val allSeries = allSeriesRaw.toIntList()
        val allChannels = allChannelsRaw.toIntList()

        // Lists become string sets, so duplicates collapse and order is lost: [3, 1, 3] is stored
        // as {"3", "1"}.
        saveIdsToPrefs(context, allMovies, allSeries, allChannels)
    } else {
        Log.e("initializeApp", "Missing or invalid data for movie/series/channel IDs")
    }

    // Called whether or not the ID lists were valid, with the raw response map.
    onComplete(bouquetsResponse)

    fun JSONArray.toIntList(): List<Int> {
        val list = mutableListOf<Int>()
        for (i in 0 until this.length()) { // Используем `this`, чтобы ссылаться на текущий объект JSONArray
            list.add(this.getInt(i))
        }
        return list
    }
}

/**
 * Reads "isFirstTime2" with a default of true, so a fresh install returns true. It writes false
 * right away, so only the first call after install or after clearing AppPrefs returns true.
 */
suspend fun checkFirstTime(context: Context): Boolean {
    val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val isFirstTime = sharedPreferences.getBoolean("isFirstTime2", true) // true, если первый запуск

    if (isFirstTime) {
        // После первого запуска сохраняем значение в SharedPreferences
        sharedPreferences.edit().putBoolean("isFirstTime2", false).apply()
    }

    return isFirstTime // Возвращаем, первый ли это запуск
}

@Composable
fun TypeCard(
    title: String,
    imageRes: Int,
    isLoading: Boolean,
    isTV: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Scales red, green and blue by 0.70 and leaves alpha unchanged. For example, a pixel of (200,
    // 100, 50) becomes (140, 70, 35), which darkens the image so the white title stays readable.
    val brightnessFactor = 0.70f
    // Remembered per TypeCard because the factor is constant. Multiplying the identity by the
    // diagonal matrix leaves exactly the 0.70 scaling.
    val colorMatrix = remember {
        ColorMatrix().apply {
            // Start from the identity matrix
            set(ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, 0f,   // Red
                    0f, 1f, 0f, 0f, 0f,   // Green
                    0f, 0f, 1f, 0f, 0f,   // Blue
                    0f, 0f, 0f, 1f, 0f    // Alpha
                )
            ))

            // Apply brightness adjustment via a diagonal matrix
            val brightnessMatrix = ColorMatrix().apply {
                val b = brightnessFactor // Brightness factor
                set(ColorMatrix(
                    floatArrayOf(
                        b, 0f, 0f, 0f, 0f,
                        0f, b, 0f, 0f, 0f,
                        0f, 0f, b, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f    // Alpha remains 1
                    )
                ))
            }

            // Combine brightness adjustment
            this *= brightnessMatrix
        }
    }

    // The caller's modifier comes first in the chain, so a focusRequester from HomeScreen binds to
    // the focus target created by this clickable. The whole column, title included, triggers
    // onClick. Sizes are 220×280 dp on TV and 150×300 dp on phones.
    Column(
        modifier = modifier
            .size(if (isTV) TV_CARD_WIDTH else PHONE_CARD_WIDTH, if (isTV) 280.dp else 300.dp)
            .clickable(onClick = onClick)
    ){
        // The card takes 84% of the height on TV (280 × 0.84 = 235.2 dp) and 85% on phones (300 ×
        // 0.85 = 255 dp); the remaining height holds the title.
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
                // While loading, a 150 dp pulsing placeholder replaces the dimmed image.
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
                // startY is in pixels from the card's top, and an infinite endY runs the gradient
                // to the bottom edge. Everything below the first 300 px fades toward 70% black
                // under the image.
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

        // maxLines = 1 keeps a long title from pushing into the card above.
        TvText(
            text = title,
            fontSize = 14.sp,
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

/**
 * Waits 5 s and reports step 1, then waits 5 s more and reports step 2, for about 10 s in total.
 * Cancelling the caller's coroutine stops it between steps.
 */
suspend fun startGuidedTour(onStepChanged: (Int) -> Unit) {
    // Move to each step after a delay
    repeat(2) { step ->
        delay(5000)
        // repeat counts from 0, and the overlay already shows step 0 before the first delay, so
        // each report adds one.
        onStepChanged(step + 1)
    }
}

/**
 * A service of the home row: a special service from the server (its icon is an image URL) opens
 * its own categories, a fixed one opens the genres of that watch provider.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ServiceCard(service: Map<String, Any?>, viewModel: HomeViewModel, isTV: Boolean, navController: NavController) {
    // Compared with == true, so a missing or non-Boolean "isSpecial" entry counts as a fixed
    // service.
    val isSpecial = service["isSpecial"] == true
    ServiceCard(
        imagePath = service["icon"],
        gifPath = service["gif"] as? String ?: "",
        isLoading = viewModel.isLoading,
        isTV = isTV,
        onTap = {
            if (isSpecial) {
                // The name is lowercased and encoded by onNavigateToCategories, and the whole map,
                // category lists included, is serialized into the specialService argument. The
                // cast only changes the static type.
                onNavigateToCategories(navController, service["name"].toString(), service as Map<String, Any>)
            } else {
                onNavigateToProviderGenres(navController, service as Map<String, Any>)
            }
        },
        isNetwork = isSpecial
    )
}

@Composable
fun ServiceCard(imagePath: Any?, gifPath: String, isLoading: Boolean, isTV: Boolean, onTap: () -> Unit, isNetwork: Boolean) {
    Card(
        modifier = Modifier
            .width(110.dp)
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

/**
 * Dims the whole screen at 70% black and shows a message card for the current step, with a dismiss
 * button at the bottom left. A highlight box is drawn only when cardPositions holds a Rect under
 * typeCardsKey.
 */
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
            // Step 0 shows until the first 5-second tick and step 1 until the second; from step 2
            // on the card shows an empty message.
            0 -> "Get All Movies from your iptv "
            1 -> "Movies | Series | Live TV | Channels"
            else -> ""
        }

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
            // Only this button ends the tour, since the dimmed Box has no click handler. If it is
            // pressed early, startGuidedTour keeps updating currentStep until its 10 s are up, but
            // with no visible effect.
            Button(
                onClick = { onDismiss() },
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) {
                TvText(
                    text = "OK, got it", fontWeight = FontWeight.Bold,
                    color = 0xFF000000,
                    align = TextAlign.Center,
                    modifier = Modifier

                )
            }

        }
    }
}

/**
 * A missing value, "N/A" in any letter case, or a date that fails the strict yyyy-MM-dd parse is
 * reported as "Lifetime Access". Otherwise the whole days remaining decide between "Expire in N
 * days" and "Expired". Each branch reports one string through onResult.
 */
suspend fun fetchExpireDate(context: Context, onResult: (String) -> Unit) {
    val sharedPref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val expDate = sharedPref.getString("exp_date", null)

    Log.d("debug exp date", expDate.toString())
    try {
        if (expDate == null){
            onResult("Lifetime Access")
        }

        else {
            // Handle "N/A" explicitly at the start
            if (expDate.equals("N/A", ignoreCase = true)) {
                onResult("Lifetime Access")
                return
            }

            // Validate the date
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.isLenient = false // This will catch invalid dates like 2025-15-36
            val expirationDate = sdf.parse(expDate)
            val currentDate = Calendar.getInstance().time
// Compare with the current date
            if (expirationDate != null) {
                // Calculate the difference in milliseconds
                val timeDifferenceMillis = expirationDate.time - currentDate.time
                // Convert milliseconds to days
                val daysToGo = timeDifferenceMillis / (1000 * 60 * 60 * 24)

                // The parsed date is midnight in local time, and the division by 86,400,000 ms
                // truncates toward zero. For example, 2.5 days left gives "Expire in 2 days", and
                // at noon on the day before expiry, 12 hours left gives 0, so the text is
                // "Expired".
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
    try {
        // Any exception becomes an empty list, so the caller sees the same result for a failed
        // request and for no special services.
        val response = apiService.getKidsSpecialService(false, true)
        onResult(response) // Return fetched data via callback
    } catch (e: Exception) {
        println("Error fetching special services: $e")
        onResult(emptyList()) // Return empty list on error
    }
}

/**
 * Rebuilds the bouquet on/off map from a JSON object stored as a string. For example,
 * {"34":true,"59":false} becomes {34=true, 59=false}. A missing key or malformed JSON gives an
 * empty map, while a non-numeric key makes toInt throw NumberFormatException, which this catch
 * does not handle.
 */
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
                val boolValue = jsonObject.getBoolean(key)
                map[key.toInt()] = boolValue
            }

            map
        } catch (e: JSONException) {
            println("Error parsing JSON: $e")
            emptyMap()
        }
    } else {
        emptyMap()
    }
}

@Composable
fun ExitConfirmationDialog(
    onDismiss: () -> Unit,  // Callback when dialog is dismissed
    onConfirm: () -> Unit, // Callback when user confirms exit
    isTV: Boolean
) {
    // onDismissRequest is onDismiss, so Back or a tap outside the dialog only closes it; only the
    // Exit button calls onConfirm.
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
    // All three sets go into one editor and are applied together, so the three keys update in a
    // single commit. Each new set replaces the previous one for its key.
    val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    sharedPreferences.edit()
        .putStringSet("moviesIds", movies.map { it.toString() }.toSet())
        .putStringSet("seriesIds", series.map { it.toString() }.toSet())
        .putStringSet("channelsIds", channels.map { it.toString() }.toSet())
        .apply()  // Apply changes asynchronously
}

// Helper extension function to convert JSONArray to List<Int>
fun JSONArray.toIntList(): List<Int> {
    val list = mutableListOf<Int>()
    // getInt accepts numbers and numeric strings, so ["5", 6] gives [5, 6]. An empty array gives
    // an empty list, and any other element throws JSONException.
    for (i in 0 until length()) {
        list.add(getInt(i))
    }
    return list
}
