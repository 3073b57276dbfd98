/*
 * Describes a clip's frame sequence and maps a zero-based frame index to its WebP path.
 */
package io.github.elsania.mobile

data class ClipSpec(
    val id: String,
    val group: String,
    val fps: Double,
    val frames: Int,
    val stride: Double = 180.0,
    val curve: List<Double> = emptyList(),
    val path: String = "",
    val crop: SourceBox = SourceBox(0.0, 0.0, 640.0, 360.0),
) {
    val duration get() = frames / fps
    fun framePath(index: Int): String {
        // Index 0 gives f_0001, and indexes past the end clamp to the last frame; frames below 1
        // make coerceIn throw.
        val bounded = index.coerceIn(0, frames - 1) + 1
        return "pet/$path/f_${bounded.toString().padStart(4, '0')}.webp"
    }
}
