package io.github.elsania.mobile

/** Position and size, in pixels, of the overlay window. */
data class WindowPlacement(val x: Int, val y: Int, val width: Int, val height: Int)
