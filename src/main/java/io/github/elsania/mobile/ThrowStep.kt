package io.github.elsania.mobile

// Result of one ballistic integration step.
data class ThrowStep(val x: Double, val y: Double, val vx: Double, val vy: Double, val bounced: Boolean)
