/*
 * Renders a collision switch and, while collision is on, a restitution slider and hint text; each
 * control reports a change by passing a copy of options to onChanged.
 */
package io.github.elsania.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.R

@Composable
fun CollisionSection(
    options: PetOptions,
    onChanged: (PetOptions) -> Unit,
) {
    SettingSwitch(
        label = R.string.collision,
        checked = options.collision,
        onCheckedChange = { onChanged(options.copy(collision = it)) },
    )
    if (options.collision) {
        // Keyed on options.collisionRestitution, so a new value from the caller replaces the local
        // one; drags change only this state until onValueChangeFinished sends it.
        var restitution by remember(options.collisionRestitution) {
            mutableStateOf(options.collisionRestitution)
        }
        // The 0 to 1 value shows as a truncated percentage, e.g. 0.355 becomes 35%.
        SettingSlider(
            label = R.string.collision_restitution,
            value = "${(restitution * 100).toInt()}%",
            progress = restitution,
            range = 0f..1f,
            onProgressChange = { restitution = it },
            onValueChangeFinished = {
                onChanged(options.copy(collisionRestitution = restitution))
            },
        )
        Text(stringResource(R.string.collision_hint))
    }
}
