/*
 * Runs the app's start-up sequence: an intro video plays first, then a version check against the
 * server decides between showing an update dialog and moving on. SplashScreen holds the Compose
 * state, and when the video ends or fails its LaunchedEffect calls initializeApp. That runs
 * checkForUpdate and, only when no update is offered, navigate, which either opens the login route
 * or replays a saved activation code through loginWithCode. loginWithCode writes account, bouquet
 * and VPN data into the "AppPrefs" SharedPreferences before opening home, while the update dialog
 * drives a DownloadManager download to a fixed file and then hands that file to the package
 * installer.
 */
package com.example.new_sonic

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    // remember keeps one ApiService for the life of this composition, so recompositions reuse the
    // same instance.
    val apiService = remember { ApiService(context) }
    var isUpdateDialogShown by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }

    var apkUrl by remember { mutableStateOf("") }

    // حالة لإنهاء الفيديو
    var isVideoFinished by remember { mutableStateOf(false) }

    // حالة لإنهاء تهيئة التطبيق
    var isAppInitialized by remember { mutableStateOf(false) }

    // بعد انتهاء الفيديو: فحص التحديث ثم التنقل
    LaunchedEffect(isVideoFinished) {
        // The effect restarts whenever isVideoFinished changes; the first run sees false and does
        // nothing, so the update check and navigation start only once the video reports
        // completion.
        if (isVideoFinished) {
            initializeApp(
                context,
                apiService,
                navController,
                setUpdateDialogShown = { isUpdateDialogShown = it },
                setUpdateApkUrl = { apkUrl = it },
                setIsDownloading = { isDownloading = it },
                isUpdateDialogShown,
                { downloadProgress = it }
            )
            isAppInitialized = true
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Once isVideoFinished turns true the player leaves composition, which runs its onDispose
        // and releases the ExoPlayer.
        if (!isVideoFinished) {
            // تشغيل الفيديو أولاً
            SplashVideoPlayer(
                url = context.getString(R.string.server_url) + "static/app/app_intro.mp4",
                onComplete = {
                    isVideoFinished = true
                }
            )
        }

        // The dialog can only be raised by checkForUpdate returning true, and in that case
        // initializeApp skips navigation, so the user stays on the splash route behind it.
        if (isUpdateDialogShown) {
            CustomUpdateDialog(
                apkUrl = apkUrl,
                onDismiss = { isUpdateDialogShown = false },
                onDownloadComplete = { },
                onError = { error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show() }
            )
        }
    }
}
/**
 * دالة مساعدة لتشغيل الفيديو باستخدام ExoPlayer
 */
@Composable
fun SplashVideoPlayer(
    url: String,
    onComplete: () -> Unit
) {
    val context = LocalContext.current
    // Built once inside remember so recomposition keeps the same player; because playWhenReady is
    // set, playback starts as soon as preparation completes.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    // Keyed on Unit so the listener is attached once for the player's time in composition;
    // onDispose detaches it before releasing the player.
    DisposableEffect(Unit) {
        val playerListener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == ExoPlayer.STATE_ENDED) {
                    onComplete()
                }
            }

            // A video that cannot load never ends: the app goes on without it.
            override fun onPlayerError(error: PlaybackException) {
                onComplete()
            }
        }
        player.addListener(playerListener)
        onDispose {
            player.removeListener(playerListener)
            player.release()
        }
    }

    // The PlayerView is created once by factory and bound to the remembered player; controls are
    // hidden so the intro shows no playback buttons, and RESIZE_MODE_FILL stretches the video over
    // the whole screen whatever its aspect ratio.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                this.player = player
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { playerView ->
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    )
}

// ======================= بعد انتهاء الفيديو =======================

private suspend fun initializeApp(
    context: Context,
    apiService: ApiService,
    navController: NavController,
    setUpdateDialogShown: (Boolean) -> Unit,
    setUpdateApkUrl: (String) -> Unit,
    setIsDownloading: (Boolean) -> Unit,
    isUpdateDialogShown: Boolean,
    setDownloadProgress: (Float) -> Unit
) {
    // checkForUpdate returns true only when it has raised the update dialog, which is the one case
    // where navigation must not happen.
    val needsUpdate = checkForUpdate(
        context = context,
        setUpdateDialogShown = setUpdateDialogShown,
        setUpdateApkUrl = setUpdateApkUrl,
        setIsDownloading = setIsDownloading,
        apiService = apiService,
        setDownloadProgress = setDownloadProgress
    )
    if (!needsUpdate) {
        navigate(context, apiService, navController)
    }
}

private suspend fun checkForUpdate(
    context: Context,
    setUpdateDialogShown: (Boolean) -> Unit,
    setUpdateApkUrl: (String) -> Unit,
    setIsDownloading: (Boolean) -> Unit,
    apiService: ApiService,
    setDownloadProgress: (Float) -> Unit
): Boolean {
    val currentVersion = getCurrentVersion(context)
    Log.d("UpdateCheck", "Current app version: $currentVersion")
    // A network failure while reading the version counts as no update, so the app still goes on to
    // login or home when the server cannot be reached.
    val response = try {
        apiService.getVersion()
    } catch (e: IOException) {
        return false
    }
    Log.d("UpdateCheck", "API response data: $response")
    // Both fields go through toString, so a numeric version is accepted as well as a string; a
    // missing key gives null and fails the check below.
    val latestVersionFromServer = response["version"]?.toString()
    val apkUrl = response["url"]?.toString()
    Log.d("UpdateCheck", "Latest version from server: $latestVersionFromServer")
    Log.d("UpdateCheck", "APK download URL: $apkUrl")
    // All three must hold: a non-blank version, a non-blank URL and a strictly newer version; an
    // equal version such as 1.2.0 against 1.2.0 falls through to false.
    if (!latestVersionFromServer.isNullOrBlank() && !apkUrl.isNullOrBlank() && isNewerVersion(latestVersionFromServer, currentVersion)) {
        Log.d("UpdateCheck", "New version available! Showing update dialog.")
        // The URL is stored before the flag is raised, so the dialog already has it when it is
        // first composed.
        setUpdateApkUrl(apkUrl)
        setUpdateDialogShown(true)
        return true
    } else {
        Log.d("UpdateCheck", "App is up to date or version is invalid.")
    }
    return false
}

/** Compares dotted versions part by part as numbers; a missing part counts as 0. */
private fun isNewerVersion(latest: String, current: String): Boolean {
    // Non-numeric parts, such as a suffix word in a version, become 0 rather than failing.
    val latestParts = latest.split(".").map { it.toIntOrNull() ?: 0 }
    val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
    // Walks positions up to the longer list and keeps the first non-zero difference: 1.10 against
    // 1.9.3 gives 0 then 1, so 1 is kept and the result is true, while 1.2 against 1.2.0 has no
    // non-zero difference and gives false.
    val difference = (0 until maxOf(latestParts.size, currentParts.size))
        .map { latestParts.getOrElse(it) { 0 } - currentParts.getOrElse(it) { 0 } }
        .firstOrNull { it != 0 }
    return (difference ?: 0) > 0
}

private fun getCurrentVersion(context: Context): String {
    // The fallback 0.0.0 makes any server version above zero count as newer.
    return try {
        val packageInfo: PackageInfo = context.packageManager
            .getPackageInfo(context.packageName, 0)
        val versionParts = packageInfo.versionName!!.split(".")
        when {
            versionParts.size == 1 -> "${versionParts[0]}.0.0"
            versionParts.size == 2 -> "${versionParts[0]}.${versionParts[1]}.0"
            else -> versionParts.take(3).joinToString(".")
        }
    } catch (e: PackageManager.NameNotFoundException) {
        "0.0.0"
    }
}

private suspend fun navigate(context: Context, apiService: ApiService, navController: NavController) {
    // The same AppPrefs file is written by loginWithCode, so a code saved in an earlier session
    // leads to an automatic login.
    val sharedPref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val savedCode = sharedPref.getString("activation_code", null)
    // Both null and an empty string count as no saved code.
    if (!savedCode.isNullOrEmpty()) {
        loginWithCode(context, navController, apiService, savedCode)
    } else {
        // popUpTo splash with inclusive removes the splash from the back stack, so pressing back
        // does not return to the intro.
        navController.navigate("login") {
            popUpTo("splash") { inclusive = true }
        }
    }
}

private suspend fun loginWithCode(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: String
) {
    if (!isNetworkAvailable(context)) {
        showToast(context, "No internet connection")
        navController.navigate("login") {
            popUpTo("splash") { inclusive = true }
        }
        return
    }

    try {
        val androidId = getAndroidId(context)
        // The MAC is dropped when it equals that fixed value, and each optional field is added
        // only when present, so the body always has username and app but may lack device_id or
        // mac_adress.
        val macAddress = getMacAddress().takeIf { it != "02:00:00:00:00:00" }
        val bodyMap = mutableMapOf<String, Any>(
            "username" to code,
            "app" to "sonic"
        )
        androidId?.let { bodyMap["device_id"] = it }
        macAddress?.let { bodyMap["mac_adress"] = it }

        val response = apiService.loginWithCode(bodyMap)

        // Only a Boolean true counts as success; a string "true" or a missing key takes the
        // failure branch and shows the server's message or "Login failed".
        if (response["success"] == true) {
            val sharedPref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()

            val vpnEnabled = response["vpn_status"] == true
            editor.putBoolean("vpn_enabled", vpnEnabled)
            // user_id must be a number: a missing or non-numeric value throws here, and the
            // generic catch turns that into a toast and a return to login.
            editor.putInt("user_id", (response["user_id"] as Number).toInt())
            Log.d("depug exp date", response["exp_date"].toString())
            // The cast to String? accepts null, but a value of another type throws the same way.
            editor.putString("exp_date", response["exp_date"] as String?)
            editor.putString("username", response["username"] as String?)
            editor.putString("password", response["password"] as String?)

            // Handle bouquet data (store names and IDs)
            val bouquetMap = response["bouquet"] as? Map<*, *> ?: emptyMap<Any?, Any?>()
            // A missing or non-map bouquet becomes an empty map, and the whole map is stored as
            // JSON under bouquet_names.
            val bouquetJson = JSONObject(bouquetMap).toString()
            editor.putString("bouquet_names", bouquetJson)

            // Only numeric values become ids, truncated to Int and stored as strings, so
            // {"A":3,"B":"x"} yields the id set {"3"}.
            val bouquetIdsInt = bouquetMap.values.mapNotNull { it as? Number }.map { it.toInt() }
            val bouquetIdsStrings = bouquetIdsInt.map { it.toString() }
            editor.putStringSet("bouquet_ids", bouquetIdsStrings.toSet())

            // Initialize or update id_bool_map
            val existingMapJson = sharedPref.getString("id_bool_map", null)
            // Keeps the earlier true/false choices across logins: the stored map is cut to the new
            // ids and unseen ids default to true, so stored {"3":false,"5":true} with new ids 3
            // and 7 becomes {"3":false,"7":true}.
            if (!existingMapJson.isNullOrEmpty()) {
                val existingJson = JSONObject(existingMapJson)
                // A stored value that is not a Boolean throws here and sends the user back to
                // login through the generic catch.
                val updatedMap = existingJson.toMap().mapValues { it.value as Boolean }.toMutableMap()

                // Remove IDs not present in new bouquet
                updatedMap.keys.filterNot { bouquetIdsStrings.contains(it) }
                    .forEach { updatedMap.remove(it) }

                // Add new IDs with default true value
                bouquetIdsStrings.forEach { id ->
                    if (!updatedMap.containsKey(id)) {
                        updatedMap[id] = true // Default value
                    }
                }

                // Save updated map
                val updatedJson = JSONObject(updatedMap).toString()
                editor.putString("id_bool_map", updatedJson)
            } else {
                // With no stored map yet every id starts as true; this writes through its own
                // editor, and the outer editor never touches id_bool_map, so the two apply calls
                // do not overwrite each other.
                initializeMapWithDefaults(sharedPref, bouquetIdsInt)
            }

            // Account and bouquet data are committed before the VPN request, so they stay saved
            // even if that request throws and the catch sends the user to login.
            editor.apply()

            // Handle VPN configuration updates
            if (vpnEnabled) {
                // The stored vpn_version, 0 when never set, is sent to the server, and the config
                // is replaced only when the reply's version is strictly higher; a reply without a
                // version key or with the same version leaves the saved config unchanged.
                val currentVpnVersion = sharedPref.getInt("vpn_version", 0)
                val vpnResponse = apiService.getVpnConfig(currentVpnVersion)
                if (vpnResponse.containsKey("version")) {
                    val newVersion = (vpnResponse["version"] as Number).toInt()
                    if (newVersion > currentVpnVersion) {
                        editor.putInt("vpn_version", newVersion)
                        editor.putString("vpn_config", vpnResponse["config_text"] as String?)
                        editor.apply()
                    }
                }
            }

            navController.navigate("home") {
                popUpTo("splash") { inclusive = true }
            }
        } else {
            val message = response["message"]?.toString() ?: "Login failed"
            showToast(context, message)
            navController.navigate("login") {
                popUpTo("splash") { inclusive = true }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown ahead of the generic catch so a cancelled coroutine stops here
        // instead of showing the error toast and navigating to login.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        showToast(context, "An error occurred while logging in")
        navController.navigate("login") {
            popUpTo("splash") { inclusive = true }
        }
    }
}

private fun initializeMapWithDefaults(sharedPref: SharedPreferences, bouquetIdsInt: List<Int>) {
    val updatedMap = bouquetIdsInt.associate { it.toString() to true }
    val jsonString = JSONObject(updatedMap).toString()
    sharedPref.edit().putString("id_bool_map", jsonString).apply()
}

@Composable
fun CustomUpdateDialog(
    apkUrl: String,
    onDismiss: () -> Unit,
    onDownloadComplete: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    // Evaluated once per dialog and passed down to the confirm content.
    val isTV = remember { isTvDevice(context) }

    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(DownloadProgress()) }

    // Resetting the progress makes a new download start from default figures; setting
    // isDownloading also swaps the dialog content and composes DownloadApkEffect below.
    val startDownload: () -> Unit = {
        isDownloading = true
        downloadProgress = DownloadProgress()
    }

    // Back presses and outside taps are disabled, so the dialog stays until a download starts or
    // onDismiss is called.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        if (isDownloading) {
            DownloadingContent(progress = downloadProgress)
        } else {
            ConfirmDownloadContent(
                onStartDownload = startDownload,
                onDismiss = onDismiss,
                isTV = isTV
            )
        }
    }

    // DownloadApkEffect stays composed only while isDownloading is true; clearing the flag in
    // onComplete or onError removes it, and on success installApk then opens the downloaded file.
    if (isDownloading) {
        DownloadApkEffect(
            apkUrl = apkUrl,
            onProgressUpdate = { downloadProgress = it },
            onComplete = {
                isDownloading = false
                onDownloadComplete()
                installApk(context)
            },
            onError = {
                isDownloading = false
                onError(it)
            }
        )
    }
}

@Composable
private fun ConfirmDownloadContent(
    onStartDownload: () -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean
) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(24.dp)
            .width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "Update Available", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "A new version is available. Do you want to download the update?")
        Spacer(modifier = Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            // The card and the button both call onStartDownload, so the download begins whichever
            // of them receives the click.
            AdaptiveFocusableCard(onClick = onStartDownload, isTV = isTV) {
                Button(onClick = onStartDownload) { Text("Download") }
            }
        }
    }
}

@Composable
private fun DownloadingContent(progress: DownloadProgress) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(24.dp)
            .width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "Downloading Update...", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp))
        LinearProgressIndicator(progress = progress.progress)
        Spacer(modifier = Modifier.height(8.dp))
        // progress is a 0..1 fraction shown both as the bar and as a whole percentage; toInt
        // truncates, so 0.237 displays 23%.
        Text(text = "${(progress.progress * 100).toInt()}%")
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Downloaded: ${formatFileSize(progress.downloadedBytes)} / ${formatFileSize(progress.totalBytes)}")
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Estimated time left: ${progress.estimatedRemainingTime}")
    }
}

@Composable
private fun DownloadApkEffect(
    apkUrl: String,
    onProgressUpdate: (DownloadProgress) -> Unit,
    onComplete: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()

    // Keyed on apkUrl, so the download is enqueued once per URL while this effect stays composed.
    LaunchedEffect(key1 = apkUrl) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(apkUrl)
        val request = DownloadManager.Request(uri).apply {
            setTitle("App Update")
            setDescription("Downloading update...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // The fixed file name in the app's external Download folder is the same path
            // installApk later opens.
            setDestinationInExternalFilesDir(
                context,
                Environment.DIRECTORY_DOWNLOADS,
                "app_update.apk"
            )
        }

        try {
            val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk")
            // Deleting an earlier file keeps a stale APK from sitting at the path installApk
            // checks.
            if (apkFile.exists()) {
                apkFile.delete()
            }

            val downloadId = downloadManager.enqueue(request)
            val startTime = System.currentTimeMillis()

            // The first query runs 500 ms after enqueueing, and each later query 500 ms after the
            // previous one.
            delay(500)

            while (true) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                // use closes each cursor after reading; when the query returns no row nothing is
                // reported and the loop waits for the next poll.
                downloadManager.query(query).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        // total stays non-positive until the size is known, which keeps progress
                        // at 0 instead of dividing by it.
                        val progress = if (total > 0) downloaded.toFloat() / total else 0f

                        val currentTime = System.currentTimeMillis()
                        val elapsedTimeInSeconds = (currentTime - startTime) / 1000f
                        val downloadSpeed = if (elapsedTimeInSeconds > 0) downloaded / elapsedTimeInSeconds else 0f
                        // Speed is the average since start, so 2,000,000 bytes after 4 s gives
                        // 500,000 B/s, and with a total of 10,000,000 the remaining 8,000,000
                        // bytes show as 16s.
                        val estimatedRemainingTime = if (downloadSpeed > 0 && total > downloaded) ((total - downloaded) / downloadSpeed).toInt() else 0

                        onProgressUpdate(
                            DownloadProgress(
                                progress = progress,
                                downloadedBytes = downloaded,
                                totalBytes = total,
                                estimatedRemainingTime = "${estimatedRemainingTime}s"
                            )
                        )

                        // Only SUCCESSFUL and FAILED end the loop; other states keep polling, and
                        // the progress update above is sent first, so the final figures appear
                        // before onComplete runs.
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                onComplete()
                                return@LaunchedEffect
                            }
                            DownloadManager.STATUS_FAILED -> {
                                onError("Download failed")
                                return@LaunchedEffect
                            }
                        }
                    }
                }
                delay(500)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error, such as a failed query, goes to onError with its message and ends
            // the download effect.
            onError(e.message ?: "Unknown error during download")
        }
    }
}

// Helper functions
fun formatFileSize(bytes: Long): String {
    return when {
        // Integer division truncates: 1536 bytes shows as 1 KB and 5,000,000 bytes as 4 MB.
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "${bytes / (1024 * 1024)} MB"
    }
}

fun installApk(context: Context) {
    // Returns without any message when the file is missing.
    val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update.apk")
    if (!apkFile.exists()) return

    // getUriForFile needs a FileProvider declared with this authority whose paths cover the
    // external Download folder; otherwise it throws IllegalArgumentException.
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        apkFile
    )

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the given context may not be an Activity, and the read grant
        // lets the installer open the content URI.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
    }
    context.startActivity(intent)
}

// دوال مساعدة بسيطة
private fun isNetworkAvailable(context: Context): Boolean {
    // يمكنك الاستعاضة عنها بدالة خاصة بك
    return true
}

/**
 * Used for both the offline and login-failure messages; the toast is shown briefly and does not
 * block navigation.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
