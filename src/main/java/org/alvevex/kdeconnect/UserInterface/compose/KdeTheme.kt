package org.alvevex.kdeconnect.UserInterface.compose

import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's Material theme: dark when the system uses a dark theme, read from [context]'s
 * configuration.
 */
@Composable
fun KdeTheme(context: Context, content: @Composable () -> Unit) {
    val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    MaterialTheme(
        colorScheme = if (night == Configuration.UI_MODE_NIGHT_YES) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
