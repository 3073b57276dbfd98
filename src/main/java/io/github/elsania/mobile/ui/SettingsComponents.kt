/*
 * Shared building blocks for settings screens: two formatters that fill a string resource with a
 * seconds value, a full-width switch row, a slider with its label and current value shown above
 * it, and a section heading. The switch, slider and heading take a string resource id and resolve
 * it during composition. They hold no state: they show the checked or progress value passed in and
 * report changes through callbacks, so the caller must store new values for the controls to move.
 */
package io.github.elsania.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.elsania.mobile.R

/**
 * Passes seconds as the only format argument of seconds_value, so how many decimals appear is
 * decided by that resource.
 */
@Composable
internal fun secondsText(seconds: Float): String = stringResource(R.string.seconds_value, seconds)

/**
 * Same pattern as secondsText but with the duration_value resource.
 */
@Composable
internal fun durationText(seconds: Float): String = stringResource(R.string.duration_value, seconds)

@Composable
internal fun SettingSwitch(label: Int, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Making the whole row toggleable with Role.Switch turns the row and its label into one tap
    // target, at least 56dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(label),
            modifier = Modifier
                .weight(1f)
                .padding(end = 16.dp),
        )
        // A null callback leaves the Switch display-only, so each tap is handled once by the row
        // and never toggles twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
internal fun SettingSlider(
    label: Int,
    value: String,
    progress: Float,
    range: ClosedFloatingPointRange<Float>,
    onProgressChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
) {
    // Resolved once so the same text serves as the visible label and the slider's spoken
    // description.
    val labelText = stringResource(label)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = labelText,
            modifier = Modifier.weight(1f),
        )
        // The value arrives preformatted, for example from secondsText, and is independent of
        // progress.
        Text(text = value)
    }
    // onProgressChange fires on every drag step; onValueChangeFinished fires once when the drag ends. The label text
    // is its spoken description, since the label Text is not attached to the slider.
    Slider(
        value = progress,
        onValueChange = onProgressChange,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = labelText },
        valueRange = range,
        onValueChangeFinished = onValueChangeFinished,
    )
}

@Composable
internal fun SectionTitle(label: Int) {
    Text(
        text = stringResource(label),
        style = MaterialTheme.typography.titleMedium,
    )
}
