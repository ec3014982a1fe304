/*
 * Draws a white back-arrow icon button that pops the top destination off the given NavController's
 * back stack when tapped.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

class UserInfoBackButton(private val navController: NavController) {
    @Composable
    operator fun invoke(boxScope: BoxScope){
        IconButton(
            onClick = {
                navController.popBackStack()
            }
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
    }
}
