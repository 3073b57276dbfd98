package io.github.elsania.mobile

// A rectangle in source pixels.
data class SourceBox(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    /**
     * Not clamped: if right is less than left, width is negative.
     */
    val width get() = right - left
    val height get() = bottom - top
}
