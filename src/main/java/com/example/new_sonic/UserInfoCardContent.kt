/*
 * Wraps the back button in an AdaptiveFocusableCard whose own click also pops the back stack, so
 * both the card and the inner button navigate back.
 */
package com.example.new_sonic

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class UserInfoCardContent(
    private val navController: NavController,
    private val isTV: Boolean
) {
    @Composable
    operator fun invoke() {
        AdaptiveFocusableCard(
            onClick = {
                navController.popBackStack()
            },
            isTV = isTV
        ) {
            UserInfoBackButton(navController)(this)
        }
    }
}
