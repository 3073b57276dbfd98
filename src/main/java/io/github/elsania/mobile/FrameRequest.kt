/*
 * Describes one frame to decode: its cache key, clip and frame index.
 */
package io.github.elsania.mobile

data class FrameRequest(
    val key: String,
    val clip: ClipSpec,
    val index: Int,
)
