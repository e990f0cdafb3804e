/*
 * Defines a reusable outlined text field bound to a caller-owned string state, plus a design-time
 * preview that feeds it a fixed name and a string-resource label.
 */
package org.alvevex.kdeconnect.UserInterface.compose

import android.annotation.SuppressLint

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.garravio.zorin_connect.R

@Composable
fun KdeTextField(modifier: Modifier = Modifier, input: MutableState<String>, label: String) {
    // Initialize with saved string
    val name = rememberSaveable {
        // The lambda runs only on first composition or when nothing was restored, so the state
        // object captured then is kept; later changes to which object is passed as input are
        // ignored.
        input
    }
    // Every keystroke writes into that remembered state, so a caller reading the same object sees
    // the edit.
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        modifier = modifier,
        label = { Text(label) },
    )
}

/**
 * Suppresses the lint warning about calling mutableStateOf during composition without remember.
 */
@SuppressLint("UnrememberedMutableState")
@Composable
fun Preview() {
    KdeTextField(
        input = mutableStateOf("John Doe"),
        label = stringResource(R.string.click_here_to_type),
    )
}
