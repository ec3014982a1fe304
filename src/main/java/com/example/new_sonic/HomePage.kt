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
import androidx.compose.ui.draw.zIndex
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
import androidx.compose.ui.platform.LocalFocusManager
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

@Composable
fun HomeScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf(false) }
    val viewModel: HomeViewModel = viewModel()
    val context = LocalContext.current
    // The cast throws if the composition's context is not an Activity. The Activity is needed to
    // finish it from the exit dialog.
    val activity = context as Activity
    // remember keeps one ApiService for the life of this composition instead of one per
    // recomposition.
    val apiService = remember { ApiService(context) }

    var isFirstTime by remember { mutableStateOf(false) }
    var currentStep by remember { mutableIntStateOf(0) }
    var currentTime by remember { mutableStateOf(Calendar.getInstance()) }
    var isDrawerVisible by remember { mutableStateOf(false) }
    // Device type is checked once and reused for all spacing and focus decisions.
    val isTV = remember { isTvDevice(context) }
    val liveTvFocusRequester = remember { FocusRequester() }
    var showExitConfirmation by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Ticks every second so the time and date text recompose.
    LaunchedEffect(Unit) {
        while (true) { delay(1000); currentTime = Calendar.getInstance() }
    }

    // Runs only when the movie, series and channel id lists are all empty, so coming back to this
    // screen with data already held skips the loader. Each step adds 0.05 every 100 ms, so from 0
    // it takes about 20 steps, roughly 2 seconds, before loadData is called. The clock loop below
    // starts only once loadData returns.
    LaunchedEffect(Unit) {
        if (viewModel.moviesIds.isEmpty() && viewModel.seriesIds.isEmpty() && viewModel.channelsIds.isEmpty()) {
            // Advance the loader in 5% steps until it is full, then load the data
            while (viewModel.progress < 1f) {
                delay(100)
                viewModel.progress += 0.05f
                // Twenty float additions of 0.05 can land just above 1, so the value is pinned at
                // 1 to keep the loader inside its 0..1 range.
                if (viewModel.progress > 1f) viewModel.progress = 1f
            }
            viewModel.loadData(apiService, context)
        }

        while (true) { delay(1000); currentTime = Calendar.getInstance() }
    }
    Box(

        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Back first closes an open drawer and only asks to exit when no drawer is
                    // showing.
                    if (isDrawerVisible) {
                        isDrawerVisible = false
                    } else {
                        scope.launch { showExitConfirmation = true }
                    }
                    // Returning true consumes Back in both cases, so the system never handles it
                    // here.
                    true
                } else false
            }
    ) {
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
                    AdaptiveFocusableCard(
                        onClick = { isDrawerVisible = true },
                        isTV = isTV
                    ) {
                        // The card, this Box and the IconButton all open the drawer, so a click on
                        // any layer has the same effect.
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

               // The expiry row is hidden when the date is empty or the literal "N/A".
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
                    // "HH:mm" gives 24-hour time, for example 14:05.
                    val timeText = SimpleDateFormat("HH:mm").format(currentTime.time)
                    Text(timeText, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    // Day-of-week and month names follow the device's default locale, followed by
                    // the day of month and year.
                    Text("${currentTime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())}, ${currentTime.get(Calendar.DAY_OF_MONTH)} ${currentTime.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())} ${currentTime.get(Calendar.YEAR)}",
                        color = Color.White, fontSize = 16.sp)
                }
            }

            // TV layouts get more vertical space between rows.
            Spacer(modifier = Modifier.height(if(isTV) 24.dp else 8.dp))
            // Type Cards Row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each card passes a category key to onNavigateToCategories: "channels", "series",
                // "movies" or "kids". Only the Live TV card carries the focus requester.
                TypeCard("Live TV", R.drawable.tv_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "channels") }, Modifier.focusRequester(liveTvFocusRequester))
                TypeCard("Series", R.drawable.series_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "series") })
                TypeCard("Movies", R.drawable.movies_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "movies") })
                TypeCard("Kids", R.drawable.kids_icon, viewModel.isLoading,isTV, { onNavigateToCategories(navController, "kids") })
            }

            // Service Videos Row
            Spacer(modifier = Modifier.height(if(isTV) 70.dp else 22.dp))
            // The "gif" key holds a video URL, and it is empty for entries that have none. This
            // list is rebuilt on every recomposition.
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
                // Special services come first, then the fixed list. Their "icon" holds the
                // image_url value rather than a drawable id, so ServiceCard gets both shapes of
                // map. The combined list is rebuilt only when specialServices changes; a missing
                // name becomes "Special Service" and missing category lists become empty lists.
                items(allServices) { service ->
                    ServiceCard(service, viewModel,isTV, navController)
                }
            }
        }

        // While loading, this layer sits above the main UI at zIndex 1.
        if (viewModel.isLoading) {
            // The empty pointerInput takes taps meant for the cards underneath, and
            // onPreviewKeyEvent returning true swallows every key event that reaches it.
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

                    ProgressLoader(viewModel.progress, R.drawable.sonic_running)
                }
            }
        }


        // zIndex 3 keeps the drawer above the loading layer as well as the main UI.
        if (isDrawerVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(3f)
            ) {
                // Full-screen scrim; tapping anywhere outside the panel closes the drawer.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.54f))
                        .clickable { isDrawerVisible = false }
                )
                // The 80 dp panel is declared after the scrim, so it is drawn on top and takes its
                // own taps.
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
                        // The drawer's refresh action reloads all data in this screen's scope.
                        scope.launch { viewModel.loadData(apiService, context) }
                    }
                }
            }
        }

        // The overlay's completion callback is what clears the first-time flag.
        if (isFirstTime) GuidedOverlay(currentStep, "typeCards", "serviceCards") { isFirstTime = false }

        if (showExitConfirmation) {
            // Confirming exit finishes the Activity.
            ExitConfirmationDialog(
                onDismiss = { showExitConfirmation = false },
                onExit = { activity.finish() },
                isTV=isTV
            )
        }

        // onDismissRequest does nothing, so tapping outside or pressing Back leaves the dialog
        // open. Only Save with a trimmed PIN of 4 or more characters closes it.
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
                                // Stored under "mature_content_pin" in the private "AppPrefs"
                                // file. apply() writes in the background and does not report
                                // failure.
                                prefs.edit().putString("mature_content_pin", newPin).apply()

                                // 2. Close the dialog
                                viewModel.showPinDialog = false
                            } else {
                                // The length check counts any characters; the number keyboard
                                // below only shapes what is typed.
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
