/*
 * Axis-aligned box with velocity and mass, the input the collision solver reads.
 */
package io.github.elsania.mobile

data class CollisionBody(
    val id: Int,
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
    val vx: Double,
    val vy: Double,
    val mass: Double,
    val immovable: Boolean,
)
