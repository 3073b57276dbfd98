package io.github.elsania.mobile

import kotlin.math.max
import kotlin.math.sin

// Pure geometry for the squash-stretch keyframe that plays when a pet is hit.
object Squash {
    // Length of the one-shot keyframe.
    const val DURATION_SECONDS = 0.22

    // Widen by this fraction as the body flattens; at full depth the
    // footprint has grown by roughly this much horizontally and shrunk by
    // SHORTEN vertically.
    const val WIDEN = 0.10
    /**
     * At full depth a 100x100 frame becomes 110x85.
     */
    private const val SHORTEN = 0.15

    // Computes the squashed rectangle for a frame occupying [left, top, width,
    // height] at phase progress in [0, 1]. Bottom-anchored so the feet stay
    // planted on the original position while the head is pushed down. At 0
    // and 1 the rectangle equals the input.
    fun geometry(left: Float, top: Float, width: Float, height: Float, progress: Double): FloatArray {
        // Values outside [0, 1] are treated as rest.
        val clamped = progress.coerceIn(0.0, 1.0)
        // 1 at depth (0.5), 0 at rest (0 and 1).
        val depth = sin(Math.PI * clamped)
        // The 1-pixel floor keeps a zero-sized input from producing an empty rectangle.
        val newWidth = max(1F, (width.toDouble() * (1.0 + WIDEN * depth)).toFloat())
        val newHeight = max(1F, (height.toDouble() * (1.0 - SHORTEN * depth)).toFloat())
        // Horizontal centre preserved; bottom edge anchored to the feet.
        val centreX = left + width / 2F
        val bottom = top + height
        // For 0,0,100,100 at 0.5, this returns [-5, 15, 110, 85].
        return floatArrayOf(centreX - newWidth / 2F, bottom - newHeight, newWidth, newHeight)
    }
}
