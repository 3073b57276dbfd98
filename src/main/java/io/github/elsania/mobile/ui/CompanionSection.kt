package io.github.elsania.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.elsania.mobile.CompanionCodec
import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.R

@Composable
fun CompanionSection(
    options: PetOptions,
    companionCount: Int,
    onChanged: (PetOptions) -> Unit,
) {
    SettingSwitch(
        label = R.string.companions,
        checked = options.companions,
        onCheckedChange = { onChanged(options.copy(companions = it)) },
    )
    // The hint is formatted with the current companion count and MAX_COMPANIONS, in that argument order.
    Text(stringResource(R.string.companions_hint, companionCount, CompanionCodec.MAX_COMPANIONS))
}
