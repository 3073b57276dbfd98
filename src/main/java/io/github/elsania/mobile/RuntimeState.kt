/*
 * An immutable runtime status snapshot; its defaults describe a stopped, error-free, empty state.
 */
package io.github.elsania.mobile

data class RuntimeState(
    val running: Boolean = false,
    val paused: Boolean = false,
    val error: String? = null,
    val companions: Int = 0,
    val modules: List<String> = emptyList(),
)
