/*
 * Shows a full-width, semi-transparent red Log out button whose only effect is setting the shared
 * showDialog flag to true. Some other composable that reads the flag is responsible for showing
 * the dialog.
 */
package com.example.new_sonic

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class UserInfoShowDialogButton(
    private val showDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        Button(
            onClick = { showDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(30.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Red.copy(alpha = 0.8f)
            ),
            elevation = ButtonDefaults.buttonElevation(
                defaultElevation = 6.dp
            )
        ) {
            Text("Log out", color = Color.White)
        }
    }
}
