/*
 * Builds the home drawer as a column of entries. Each entry is a focusable card with an icon and a
 * small label. Every action calls onClose as well as navigating or calling back. The VPN entry
 * appears only when AppPrefs has vpn_enabled set. Its label and its action are decided by
 * VpnManager's state.
 */
package com.example.new_sonic

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/** The home drawer's entries; each one closes the drawer. */
@Composable
fun CustomDrawer(onClose: () -> Unit, navController: NavController, isTV: Boolean, onRefresh: () -> Unit) {
    val context = LocalContext.current
    // Read during composition, so a change to vpn_enabled shows the next time the drawer
    // recomposes.
    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val vpnManager = remember { VpnManager(context) }

    Column(
        modifier = Modifier.fillMaxSize().padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DrawerEntry(Icons.Default.Favorite, "Favorites", isTV) {
            onClose()
            navController.navigate("favorites")
        }
        DrawerEntry(Icons.Default.Person, "User info", isTV) {
            onClose()
            navController.navigate("user_info")
        }
        if (prefs.getBoolean("vpn_enabled", false)) {
            // The label is worked out during composition, so it reflects the connection state as
            // of the drawer's last recomposition.
            DrawerEntry(Icons.Default.Lock, if (vpnManager.isConnected()) "VPN on" else "VPN off", isTV) {
                // Permission comes first: without it, this tap only asks for permission, and a
                // later tap connects or disconnects. connect gets the saved username, or an empty
                // string when none is saved.
                when {
                    // The cast throws if the composition's context is not an Activity.
                    !vpnManager.isGranted() -> vpnManager.requestVpnPermission(context as Activity, VPN_REQUEST_CODE)
                    vpnManager.isConnected() -> vpnManager.disconnect()
                    else -> vpnManager.connect(prefs.getString("username", "") ?: "")
                }
                onClose()
            }
        }
        DrawerEntry(Icons.Default.Refresh, "Refresh", isTV) {
            onClose()
            // The drawer is closed before onRefresh is called.
            onRefresh()
        }
    }
}

@Composable
private fun DrawerEntry(icon: ImageVector, label: String, isTV: Boolean, onClick: () -> Unit) {
    AdaptiveFocusableCard(onClick = onClick, isTV = isTV) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, contentDescription = label, tint = Color.White)
            TvText(label, fontSize = 10.sp, align = TextAlign.Center)
        }
    }
}
