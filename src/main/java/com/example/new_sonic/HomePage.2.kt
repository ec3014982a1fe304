package com.example.new_sonic

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import org.json.JSONObject
import java.net.URLEncoder

@Composable
fun ExitConfirmationDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    isTV: Boolean
) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AdaptiveFocusableCard(
                onClick = onConfirm,
                isTV = isTV
            ) {
                Text(
                    text = "Exit",
                    color = Color.White,
                    modifier = Modifier.padding(12.dp)
                )
            }
        },
        dismissButton = {
            AdaptiveFocusableCard(
                onClick = onDismiss,
                isTV = isTV
            ) {
                Text(
                    text = "Cancel",
                    color = Color.White,
                    modifier = Modifier.padding(12.dp)
                )
            }
        },
        title = { Text("Exit App", color = Color.White) },
        text = { Text("Are you sure you want to exit the app?", color = Color.White) },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF1E1E1E)
    )
}

fun onNavigateToProviderGenres(navController: NavController, provider: Map<String, Any>) {
    // A missing or non-String name becomes an empty string.
    val providerName = provider["name"] as? String ?: ""
    // Here specialService is sent as the literal text "null", and the provider name is encoded
    // with Uri.encode, which turns spaces into %20.
    navController.navigate("categories_screen/provider?watchProvider=${Uri.encode(providerName)}&specialService=null") {
        // This keeps repeated taps from stacking copies of the same destination on top.
        launchSingleTop = true
    }
}

fun onNavigateToCategories(navController: NavController, value: String, specialService: Map<String, Any>? = null) {
    // The value is lowercased before encoding, and URLEncoder turns spaces into '+', so "Sci Fi"
    // becomes "sci+fi" in the route.
    val encodedValue = URLEncoder.encode(value.lowercase(), "utf-8")
    // The map is serialized to JSON and then URL-encoded. When it is null, the query parameter is
    // left out entirely.
    val encodedSpecialService = specialService?.let { URLEncoder.encode(JSONObject(it).toString(), "utf-8") }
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

@Composable
fun TypeCard(
    title: String,
    imageRes: Int,
    isLoading: Boolean,
    isTV: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    /**
     * Reusable card for a type
     */
    AdaptiveFocusableCard(
        onClick = onClick,
        isDisabled = isLoading,
        isTV = isTV
    ) {
        // On TV the card is 220x180dp, otherwise 150x120dp. Its elevation drops to zero while
        // loading.
        Card(
            modifier = modifier
                .width(if (isTV) 220.dp else 150.dp)
                .height(if (isTV) 180.dp else 120.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White.copy(alpha = 0.1f)
            ),
            border = BorderStroke(0.3.dp,Color(0xFFF7D023
            )),
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (isLoading) 0.dp else 4.dp
            )
        ) {
            typeCardContent(imageRes, title, isTV)
        }
    }
}
