/*
 * Account screen that shows the username and activation code saved at login, plus a subscription
 * line that is filled in asynchronously. It offers log-out through a confirm dialog. Logging out
 * deletes the stored session keys and replaces the whole navigation stack with the login screen.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/** The account saved at login, with a way back and a log-out dialog. */
@Composable
fun UserInfoScreen(navController: NavController) {
    val context = LocalContext.current
    // Prefs are read on every recomposition rather than remembered, so the lines show the current
    // saved values and an unset key shows as empty.
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val isTV = remember { isTvDevice(context) }
    val showDialog = remember { mutableStateOf(false) }
    var expiry by remember { mutableStateOf("") }
    // Runs once. expiry stays empty until fetchExpireDate reports text such as Expired or Expire
    // in 9 days.
    LaunchedEffect(Unit) { fetchExpireDate(context) { expiry = it } }

    Column(
        Modifier.fillMaxSize().background(ScreenBackground).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        UserInfoCardContent(navController, isTV)()
        Text("Username: ${prefs.getString("username", "")}", color = Color.White, fontSize = 18.sp)
        Text("Activation code: ${prefs.getString("activation_code", "")}", color = Color.White, fontSize = 18.sp)
        Text("Subscription: $expiry", color = Color.White, fontSize = 18.sp)
        Box { UserInfoShowDialogButton(showDialog)(this) }
    }

    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("Log out of this account?") },
            text = { Text("The saved activation code is removed from this device.") },
            confirmButton = {
                TextButton(onClick = {
                    showDialog.value = false
                    prefs.edit().apply {
                        // Only these keys are removed; any other AppPrefs entries survive log-out.
                        listOf("activation_code", "username", "password", "user_id", "exp_date", "bouquet_names", "bouquet_ids")
                            .forEach { remove(it) }
                    }.apply()
                    navController.navigate("login") { popUpTo(navController.graph.id) { inclusive = true } }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("Cancel") } }
        )
    }
}
