/*
 * Renders a pet size slider that keeps the in-progress value as a local draft and passes a copy of
 * options to onChanged only from onValueChangeFinished.
 */
package io.github.elsania.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.R

@Composable
fun AppearanceSection(
    options: PetOptions,
    onChanged: (PetOptions) -> Unit,
) {
    // Keyed on options.size, so a new size from the caller resets the draft; e.g. a draft of 1.25
    // shows as 125%.
    var draft by remember(options.size) { mutableStateOf(options.size) }
    SettingSlider(
        label = R.string.pet_size,
        value = "${(draft * 100).toInt()}%",
        progress = draft,
        range = 0.6f..1.6f,
        onProgressChange = { draft = it },
        onValueChangeFinished = { onChanged(options.copy(size = draft)) },
    )
}
