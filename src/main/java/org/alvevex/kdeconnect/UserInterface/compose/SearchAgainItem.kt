/*
 * Draws a full-width "Search again" button with its label centred, which calls the refresh
 * callback when tapped.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchAgainItem(
    private val onRefresh: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Clip comes before background and clickable, so the fill and the touch ripple both follow
        // ChipShape. Padding comes after clickable, so the 14 dp above and below enlarges the
        // tappable area inside the clip rather than adding space outside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ChipShape)
                .background(HomePalette.blueSoft)
                .clickable(onClick = onRefresh)
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The label uses HomePalette.blue over the HomePalette.blueSoft fill.
            Text(
                text = "Search again",
                color = HomePalette.blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
