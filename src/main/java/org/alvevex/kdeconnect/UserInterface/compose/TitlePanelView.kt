/*
 * A classic Android View that hosts Compose content: a full-width bar with two stacked texts on
 * the left and an overflow menu on the right. The bar's layout is built in Content(), which the
 * base class composes on demand. The menu actions reach outside the UI layer: one forces a
 * connection refresh through BackgroundService, and the other two launch activities. Every action
 * uses the view's own context.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import android.content.Context
import android.content.Intent
import android.util.AttributeSet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.alvevex.kdeconnect.BackgroundService
import org.alvevex.kdeconnect.UserInterface.CustomDevicesActivity
import org.alvevex.kdeconnect.UserInterface.TrustedNetworksActivity

/**
 * Top greeting bar:
 *  - secondary subtitle + bold title stacked on the left,
 *  - overflow menu on the right (refresh / custom devices / trusted networks).
 *
 * Color tokens are pulled from HomePalette.
 */
class TitlePanelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AbstractComposeView(context, attrs, defStyleAttr) {
    /**
     * AbstractComposeView calls this to build its composition, so this is the single entry point
     * for the view's UI.
     */
    @Composable
    override fun Content() {
        // Text colors below are given explicitly, so they don't fall back to the theme's default
        // content color.
        KdeTheme(context) {
            // The background is applied before statusBarsPadding, so the card color extends under
            // the status bar while the texts and menu sit below it. The fixed padding then adds
            // inner spacing on top of that inset.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(HomePalette.card)
                    .statusBarsPadding()
                    .padding(start = 22.dp, top = 10.dp, end = 10.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the column take all width the menu doesn't use, which pins the
                // menu to the right edge even with Start arrangement.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Welcome back",
                        color = HomePalette.textSecondary,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = "HConnect",
                        color = HomePalette.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The menu itself only receives the three callbacks. It holds no logic of its own.
                GreetingOverflowMenu(
                    onRefresh = { BackgroundService.ForceRefreshConnections(context) },
                    onCustomDeviceList = { context.startActivity(Intent(context, CustomDevicesActivity::class.java)) },
                    onTrustedNetworks = { context.startActivity(Intent(context, TrustedNetworksActivity::class.java)) },
                )
            }
        }
    }
}
