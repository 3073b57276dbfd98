@file:JvmName("FrameBudgetKt")

package io.github.elsania.mobile

/** Key for one frame of a clip. */
internal fun frameKey(clip: ClipSpec, index: Int): String = "${clip.id}:$index"
