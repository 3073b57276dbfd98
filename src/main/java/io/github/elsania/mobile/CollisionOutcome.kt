package io.github.elsania.mobile

/**
 * Correction for one companion: positional offset [dx]/[dy], velocity change [dvx]/[dvy] and the
 * collision [impulse].
 */
data class CollisionOutcome(
    val id: Int,
    val dx: Double,
    val dy: Double,
    val dvx: Double,
    val dvy: Double,
    val impulse: Double,
) {
    /** True when the impulse reaches the hit threshold. */
    val hit: Boolean get() = impulse >= Collision.HIT_MIN_DV

    /** Non-zero positional nudge. */
    val moved: Boolean get() = dx != 0.0 || dy != 0.0
}
