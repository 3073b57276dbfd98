package io.github.elsania.mobile

/** A clip and the frame index within it. */
data class CursorState(
    val clip: ClipSpec,
    val index: Int,
)
