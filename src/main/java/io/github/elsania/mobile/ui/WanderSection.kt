/*
 * Wander on/off row: each flip hands the caller a copy of options with only wander changed, which
 * it must keep.
 */
package io.github.elsania.mobile.ui

import androidx.compose.runtime.Composable
import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.R

@Composable
internal fun WanderSection(options: PetOptions, onChanged: (PetOptions) -> Unit) {
    SettingSwitch(
        label = R.string.wander,
        checked = options.wander,
        onCheckedChange = { onChanged(options.copy(wander = it)) },
    )
}
