/*
 * Builds the activation-code login screen and runs the two network flows behind its cards: logging
 * in with a typed code, and recovering a code from this device's identifiers and then logging in
 * with it. The composable owns the shared state (typed code, two loading flags) and hands setter
 * lambdas to the suspend functions `login` and `restore`, which run in the screen's coroutine
 * scope. A successful login saves the account data, bouquet IDs and VPN settings to the "AppPrefs"
 * SharedPreferences, then reconciles the stored per-bouquet "id_bool_map" before navigating to
 * "home".
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lays out a background image, the logo and three focusable cards (code field, Login, Recover);
 * `isTV` is passed to each card so it can adapt to TV input.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    // Computed once and kept across recompositions, so the device check does not rerun on every
    // redraw.
    val isTV = remember { isTvDevice(context) }
    val coroutineScope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val isLoading = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val isRecoverLoading = remember { mutableStateOf(false) }
    val loginFocusRequester = remember { FocusRequester() }
    val apiService = remember { ApiService(context) }
    // Keyed on Unit, so it runs only on first composition and puts the cursor in the code field
    // when the screen opens.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(id = R.drawable.login_background),
            contentDescription = "Login Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding( horizontal = 20.dp)
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
            ,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Card(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent)
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier
                            .size(120.dp)
                    )
                    // No keys are needed because `focusRequester` is itself remembered and never
                    // replaced.
                    val onCodeCardClick = remember {
                         {
                           focusRequester.requestFocus()
                        }
                    }
                    // `code.value` is read inside the launched coroutine, so each click sends the
                    // text as it is at click time, not as it was when the lambda was remembered.
                    val onLoginClick: () -> Unit = remember(coroutineScope, context, navController, apiService) {
                         {
                            Log.d("login", "clicked")
                            coroutineScope.launch {
                                login(
                                    context = context,
                                    navController = navController,
                                    apiService = apiService,
                                    code = code.value,
                                    setLoading = { isLoading.value = it }
                                )
                            }
                        }
                    }
                    // The Recover card's flag is passed as `setLoading`, and `restore` hands that
                    // same setter on to `login`, so one spinner covers both the recovery and the
                    // login that follows.
                    val onRecoverClick: () -> Unit = remember(coroutineScope, context, navController, apiService) {
                         {
                            coroutineScope.launch {
                                restore(
                                    context = context,
                                    navController = navController,
                                    apiService = apiService,
                                    setCode = { code.value = it },
                                    setLoading = { isRecoverLoading.value = it }
                                )
                            }
                        }
                    }
                    AdaptiveFocusableCard(
                        onClick = onCodeCardClick,
                        isTV = isTV
                    ) {
                           // `isLoading` is passed in so that pressing Done on the keyboard shows
                           // the same spinner as the Login card.
                           loginFormContent(focusRequester, coroutineScope, context, navController, apiService, code ,isLoading)
                        }
                        AdaptiveFocusableCard(
                        onClick = onLoginClick,
                        focusRequester = loginFocusRequester,
                        isTV = isTV
                    ) {
                           loginStatusContent(isLoading)
                        }
                        AdaptiveFocusableCard(
                        onClick = onRecoverClick,
                        modifier = Modifier
                            .padding(8.dp)
                            .width(100.dp)
                            .height(40.dp),
                        isTV = isTV
                    ) {
                           recoverStatusContent(isRecoverLoading)
                        }
                }
            }
        }
    }
}

/** The activation code field; Done on the keyboard logs in like the login card. */
@Composable
fun loginFormContent(
    focusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    OutlinedTextField(
        value = code.value,
        onValueChange = { code.value = it },
        label = { Text("Activation code", color = Color.White) },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = Color.White),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {
            coroutineScope.launch {
                // Same call as the Login card, with `setLoading` given as a trailing lambda.
                login(context, navController, apiService, code.value) { isLoading.value = it }
            }
        }),
        modifier = Modifier.focusRequester(focusRequester)
    )
}

/**
 * Shows "Login", or a spinner while the login request runs.
 */
@Composable
fun loginStatusContent(isLoading: MutableState<Boolean>) = statusContent(isLoading.value, "Login")

/**
 * Shows "Recover", or a spinner while the restore request runs.
 */
@Composable
fun recoverStatusContent(isRecoverLoading: MutableState<Boolean>) = statusContent(isRecoverLoading.value, "Recover")

/** The word of a card, or a spinner while its request runs. */
@Composable
private fun statusContent(loading: Boolean, word: String) {
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
    } else {
        Text(word, color = Color.White, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
    }
}

/**
 * Sends the code plus whatever device identifiers are available. On `success == true` it stores
 * the returned account data, reconciles the bouquet map, refreshes the VPN config when needed and
 * navigates to home. Otherwise it toasts the server message. Every path after the network check
 * clears the loading flag in `finally`.
 */
private suspend fun login(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: String,
    setLoading: (Boolean) -> Unit
) {
    // Set before the network check so the spinner appears at once; the early return below clears
    // it itself because it is outside the `try`.
    setLoading(true)

    if (!isNetworkAvailable(context)) {
        showToast(
            context,
            "No internet connection"
        )
        setLoading(false)
        return
    }

    try {
        // Get both Android ID and MAC address
        val androidId = getAndroidId(context)
        val macAddress = getMacAddress().takeIf { it != "02:00:00:00:00:00" } // Ignore generic MAC

        // Build the login request parameters
        val loginParams = mutableMapOf(
            "username" to code,
            "app" to "sonic"
        ).apply {
            // Identifier keys are added only when a value exists, so the server never receives
            // null entries; "mac_adress" is the key as sent.
            androidId?.let { this["device_id"] = it }
            macAddress?.let { this["mac_adress"] = it }
        }

        val response = apiService.loginWithCode(loginParams)
        // `Map - key` returns a copy without that key, so the password is left out of the log.
        Log.d("API_RESPONSE", (response - "password").toString())

        // Comparing with `true` treats a missing or non-Boolean `success` as a failed login.
        if (response["success"] == true) {
            val sharedPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

            // Parse bouquet IDs
            val allBouquetName = response["bouquet"] as? Map<*, *> ?: emptyMap<String, Any>()
            // Accepts numeric or numeric-string values and drops the rest. For example, {"News":
            // 5, "Sports": "7", "Misc": "abc"} gives [5, 7], and a Double such as 3.9 becomes 3.
            val bouquetIds = allBouquetName.values.mapNotNull { v ->
                when (v) {
                    is Int -> v
                    is Double -> v.toInt()
                    is Number -> v.toInt()
                    is String -> v.toIntOrNull()
                    else -> null
                }
            }

            // Update SharedPreferences with the new login data
            sharedPrefs.edit().apply {
                // Missing or wrongly typed fields are saved as false, 0 or "", so later reads
                // never see absent keys from this login.
                putBoolean("vpn_enabled", response["vpn_status"] as? Boolean ?: false)
                putInt("user_id", (response["user_id"] as? Number)?.toInt() ?: 0)
                putString("exp_date", response["exp_date"] as? String ?: "")
                putString("username", response["username"] as? String ?: "")
                putString("password", response["password"] as? String ?: "")
                putString("activation_code", code)
                // The raw name→ID map is kept as JSON text; the IDs alone go into a string set,
                // since SharedPreferences stores sets only as strings.
                putString("bouquet_names", JSONObject(allBouquetName).toString())
                putStringSet("bouquet_ids", bouquetIds.map { it.toString() }.toSet())
            }.apply()

            // Initialize id_bool_map if it doesn't exist; otherwise, update it
            val existingMapString = sharedPrefs.getString("id_bool_map", null)
            // A missing or empty map gets every bouquet switched on; an existing one is merged so
            // the saved true/false choices survive.
            if (existingMapString.isNullOrEmpty()) {
                initializeMapWithDefaults(context, sharedPrefs, bouquetIds)
            } else {
                updateIdBoolMap(context, sharedPrefs, bouquetIds)
            }

            // Check VPN configuration if enabled
            if (sharedPrefs.getBoolean("vpn_enabled", false)) {
                // `apply()` updates SharedPreferences in memory at once, so the `vpn_enabled` read
                // above already sees the value just written. A stored version of 0 means no config
                // has been saved yet.
                val storedVersion = sharedPrefs.getInt("vpn_version", 0)
                val vpnResponse = apiService.getVpnConfig(storedVersion)

                (vpnResponse["version"] as? Number)?.toInt()?.let { serverVersionInt ->
                    if (serverVersionInt > storedVersion) {
                        // The config is replaced only when the server version is newer: stored 3
                        // and server 5 saves version 5 with its text, while server 3 leaves
                        // everything unchanged.
                        sharedPrefs.edit().apply {
                            putInt("vpn_version", serverVersionInt)
                            putString("vpn_config", vpnResponse["config_text"] as? String ?: "")
                        }.apply()
                    }
                }
            }

            // Navigate to home screen
            navController.navigate("home") {
                // Removes "login" itself from the back stack, so pressing back from home does not
                // return to this screen.
                popUpTo("login") { inclusive = true }
            }
        } else {
            // Handle login failure
            response["message"]?.let { message ->
                showToast(context, message.toString())
            } ?: run {
                // Used only when the response has no `message`; a present message is shown through
                // `toString()` whatever its type.
                showToast(context, "Login failed. Please check your activation code.")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a login error; `finally` still
        // clears the loading flag.
        throw e
    } catch (e: Exception) {
        // Any other failure, from the request or from parsing, ends here as a toast and an error
        // log.
        showToast(context, "Error during login: ${e.message}")
        Log.e("LOGIN_ERROR", "Login failed", e)
    } finally {
        setLoading(false)
    }
}

/**
 * Turns the IDs into a JSON object of string keys set to true. For example, [5, 7] becomes
 * {"5":true,"7":true}, which overwrites "id_bool_map".
 */
private fun initializeMapWithDefaults(
    context: Context,
    sharedPrefs: SharedPreferences,
    bouquetIds: List<Int>
) {
    // Create a new map with all bouquet IDs set to true by default
    val newMap = bouquetIds.associate { it.toString() to true }
    val jsonString = JSONObject(newMap).toString()
    sharedPrefs.edit().putString("id_bool_map", jsonString).apply()
}

/**
 * Makes the stored map's keys match `bouquetIds` exactly while keeping existing values. For
 * example, {"5":false,"9":true} with IDs [5, 7] becomes {"5":false,"7":true}: 9 is dropped, 5
 * keeps false and 7 is added as true.
 */
private fun updateIdBoolMap(
    context: Context,
    sharedPrefs: SharedPreferences,
    bouquetIds: List<Int>
) {
    // Retrieve and convert the existing map
    val jsonString = sharedPrefs.getString("id_bool_map", "{}") ?: "{}"
    val jsonObject = JSONObject(jsonString)
    // Converted to a mutable Kotlin map so keys can be removed and added before it is written back
    // as JSON.
    val existingMap = jsonObject.toMap().toMutableMap()

    // Get current bouquet IDs as strings for comparison
    val updatedIds = bouquetIds.map { it.toString() }

    // Remove entries for IDs that no longer exist in bouquetIds
    val keysToRemove = existingMap.keys.filter { it !in updatedIds }
    keysToRemove.forEach { key ->
        existingMap.remove(key)
    }

    // Add new IDs with default value true
    updatedIds.forEach { key ->
        if (key !in existingMap.keys) {
            existingMap[key] = true
        }
    }

    // Save the updated map back to SharedPreferences
    val updatedJsonString = JSONObject(existingMap).toString()
    sharedPrefs.edit().putString("id_bool_map", updatedJsonString).apply()
}

/**
 * Copies a JSONObject into a map, converting nested objects recursively; arrays and other values
 * are stored as returned by `get`.
 */
fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    this.keys().forEach { key ->
        var value = this.get(key)
        if (value is JSONObject) {
            value = value.toMap()
        }
        if (value != null) {
            map[key] = value
        }
    }
    return map
}

/**
 * Asks the server for the activation code tied to this device's Android ID or MAC address. On
 * success it puts the code in the text field and runs `login` with it, reusing the same loading
 * setter. Each failure path shows a toast and clears the flag itself.
 */
private suspend fun restore(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    setCode: (String) -> Unit,
    setLoading: (Boolean) -> Unit
) {
    setLoading(true)

    if (!isNetworkAvailable(context)) {
        showToast(
            context,
            "No internet connection"
        )
        setLoading(false)
        return
    }

    try {
        // Get both Android ID and MAC address
        val androidId = getAndroidId(context)
        val macAddress = getMacAddress().takeIf { it != "02:00:00:00:00:00" } // Ignore default MAC

        // At least one identifier is required; with neither there is nothing to look the device up
        // by, so no request is made.
        if (androidId == null && macAddress == null) {
            showToast(
                context,
                "Device identifiers not available"
            )
            setLoading(false)
            return
        }

        println("Android ID: $androidId")
        println("MAC Address: $macAddress")
        Log.d("restore", "Calling restoreWithDeviceId with Android ID: $androidId and MAC Address: $macAddress")
        val data = apiService.restoreWithDeviceId(androidId, macAddress)
        Log.d("restore",data.toString())
        // Success needs both the flag and a username. The cast below throws if the username is not
        // a String, and the generic catch turns that into the restore error toast.
        if (data["success"] == true && data["username"] != null) {
            val restoredCode = data["username"] as String
            setCode(restoredCode)
            login(
                context = context,
                navController = navController,
                apiService = apiService,
                code = restoredCode,
                setLoading = setLoading
            )
        } else {
            val errorMessage = data["message"] as? String ?: "Failed to restore activation code"
            showToast(
                context,
                errorMessage
            )
            // Cleared here because this path does not go through `login`, whose `finally` clears
            // the flag on the success path.
            setLoading(false)
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing the restore error
        // toast.
        throw e
    } catch (e: Exception) {
        println("Restore error: $e")
        showToast(
            context,
            "An error occurred during restore"
        )
        setLoading(false)
    }
}

private fun isNetworkAvailable(context: Context): Boolean {
    // Always reports the network as available
    return true
}

private fun showToast(context: Context, message: String) {
    // Shows the message as a long toast
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show()
}
