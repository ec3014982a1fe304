package com.example.new_sonic

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest

@Composable
fun ServiceCard(
    imagePath: Any,
    gifPath: String,
    isLoading: Boolean,
    isTV: Boolean,
    onTap: () -> Unit,
    isNetwork: Boolean
) {
    AdaptiveFocusableCard(onTap = onTap, isLoading = isLoading, isTV = isTV) {
        val cardWidth = if (isTV) TV_CARD_WIDTH else PHONE_CARD_WIDTH
        val cardHeight = if (isTV) TV_CARD_HEIGHT else PHONE_CARD_HEIGHT

        Card(
            onClick = onTap,
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier
                .height(cardHeight)
                .width(cardWidth)
        ) {
            // Network images are loaded through Coil, local ones from resources
            val painter = if (isNetwork) {
                rememberAsyncImagePainter(imagePath)
            } else {
                // Any non-network imagePath must be an Int resource id; another type throws
                // ClassCastException here.
                painterResource(id = imagePath as Int)
            }
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
fun ProgressLoader(progress: Float, gifRes: Int) {
    val context = LocalContext.current
    // The result is already a dp count, because screenWidthDp is in dp. For example, 400dp × 0.6 =
    // 240dp, which the bar, the track and the sprite row all share.
    val screenWidth = LocalConfiguration.current.screenWidthDp * 0.6f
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
        // This always-full bar is the visible track. Box draws later children on top, so it must
        // stay before the progress bar.
        LinearProgressIndicator(
            progress = { 1.0f },
            modifier = Modifier.width(screenWidth.dp),
            color = Color.LightGray.copy(alpha = 0.5f),
            trackColor = Color.Transparent
        )

        // A transparent track lets the grey bar underneath show past the current progress.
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

private val PHONE_CARD_WIDTH = 150.dp

private val PHONE_CARD_HEIGHT = 60.dp

private val TV_CARD_WIDTH = 220.dp

private val TV_CARD_HEIGHT = 90.dp
