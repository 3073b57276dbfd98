package io.github.elsania.mobile

/** Offset, in pixels, of one clip's content within the pet window. */
data class ContentOffset(val x: Float, val y: Float)
