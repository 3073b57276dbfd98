/*
 * Each tick turns every pet with a usable scale into a CollisionBody in rendered pixels.
 * Collision.solve then resolves all the bodies together with the configured restitution, and the
 * results are written back to the engines in model units. A hit nudges position and velocity and
 * triggers a squash, while any other move only shifts the position. The hits and separations
 * counters keep running totals for diagnostics.
 */
package io.github.elsania.mobile.modules

import io.github.elsania.mobile.Collision
import io.github.elsania.mobile.CollisionBody
import io.github.elsania.mobile.ModuleIds
import io.github.elsania.mobile.PetMode

/**
 * Pet ↔ pet collisions: hits nudge and squash the pets involved, overlaps are pushed apart.
 */
class CollisionModule : HostBoundModule() {
    override val id: String = ModuleIds.COLLISION

    var hits = 0L
        private set
    var separations = 0L
        private set

    @Suppress("LoopWithTooManyJumpStatements")
    override fun onTick(dt: Double) {
        val pets = host.pets
        if (pets.size < 2) return
        val bodyBox = host.bodyBox
        val bodies = pets.mapNotNull { pet ->
            val s = host.scaleRatio(pet)
            // A pet whose scale is not finite or not positive is left out, because every result is
            // later divided by s.
            if (!s.isFinite() || s <= 0.0) {
                null
            } else {
                // Mass comes from the render scale; bodies are in rendered (on-screen) pixels.
                CollisionBody(
                    pet.id,
                    pet.engine.x * s,
                    pet.engine.y * s,
                    bodyBox.width * s,
                    bodyBox.height * s,
                    pet.engine.vx * s,
                    pet.engine.vy * s,
                    Collision.mass(s),
                    pet.engine.mode == PetMode.DRAG || pet.engine.paused,
                )
            }
        }
        // Skipped pets can leave fewer than two bodies, and then no pair exists to collide.
        if (bodies.size < 2) return

        val outcomes = Collision.solve(bodies, host.options.collisionRestitution.toDouble(), dt)
        for (o in outcomes) {
            if (!o.hit && !o.moved) continue
            val p = pets.firstOrNull { it.id == o.id } ?: continue
            val s = host.scaleRatio(p)
            if (!s.isFinite() || s <= 0.0) continue
            // For example, at scale 1.5 a rendered push of 30 px moves the engine by 20 model
            // units.
            if (o.hit) {
                hits++
                // dx/dvx are rendered → model is modelCoord = renderedCoord / s.
                p.engine.nudge(o.dx / s, o.dy / s, o.dvx / s, o.dvy / s)
                host.squash(p)
            } else {
                separations++
                p.engine.shift(o.dx / s, o.dy / s)
            }
        }
    }

    override fun diagnostics(): String = "collisionHits=$hits collisionPushes=$separations"
}
