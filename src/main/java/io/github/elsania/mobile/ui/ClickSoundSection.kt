package io.github.elsania.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.R

/** The click sound: its switch and, when on, the volume, the sound in use and the buttons that pick or drop a file. */
@Composable
fun ClickSoundSection(options: PetOptions, failed: Boolean, onPick: () -> Unit, onChanged: (PetOptions) -> Unit) {
    SettingSwitch(R.string.click_sound, options.clickSound) { onChanged(options.copy(clickSound = it)) }
    if (!options.clickSound) return
    // A local draft while dragging, committed once on release, as in the other sliders.
    var volume by remember(options.clickSoundVolume) { mutableStateOf(options.clickSoundVolume) }
    SettingSlider(
        R.string.click_sound_volume,
        "${(volume * 100).toInt()}%",
        volume,
        0f..1f,
        { volume = it },
        { onChanged(options.copy(clickSoundVolume = volume)) },
    )
    Text(stringResource(if (options.clickSoundUri == null) R.string.click_sound_builtin else R.string.click_sound_selected))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onPick) { Text(stringResource(R.string.click_sound_pick)) }
        TextButton(onClick = { onChanged(options.copy(clickSoundUri = null)) }, enabled = options.clickSoundUri != null) {
            Text(stringResource(R.string.click_sound_clear))
        }
    }
    if (failed) Text(stringResource(R.string.click_sound_failed))
}
