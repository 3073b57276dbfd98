package io.github.elsania.mobile.modules

import androidx.annotation.StringRes

/**
 * One menu entry a module contributes to a pet's context menu. The label is a string resource the host
 * resolves; the action runs when the entry is chosen.
 */
data class ModuleMenu(@param:StringRes val labelRes: Int, val action: () -> Unit)
