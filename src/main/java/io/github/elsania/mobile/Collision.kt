/*
 * Resolves collisions between rectangular bodies, each modelled as three circles along its longer
 * side, and returns per-body position offsets, velocity changes and impact sizes. solve tests each
 * index pair for overlap, or else for a swept contact within dt, and applies one impulse per
 * contact based on the input velocities. Swept contacts get one full separation step. Remaining
 * overlaps are then re-measured against the accumulated offsets and pushed apart deepest first.
 */
package io.github.elsania.mobile

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure mass-aware solver for convex-island pet collisions. It searches deterministic overlapping
 * or swept first-contacts, applies a sequential normal/frictional impulse, separates bodies by
 * inverse mass, and returns bounded per-body impact evidence. Contact order and tie-breaks
 * never depend on map/set iteration order.
 */
object Collision {
    const val MIN_APPROACH_SPEED = 80.0        // px/s closing speed before bouncing
    const val HIT_MIN_DV = 300.0
    const val SLOP = 0.5                       // px ignored to prevent jitter
    const val OVERLAP_RATIO = 0.6
    const val MAX_SEPARATION = 12.0            // px per correction pass
    const val MIN_SEPARATION = 1.0
    const val ITERATIONS = 4
    const val RESTITUTION = 0.82
    const val FRICTION = 0.08                  // Coulomb bound for the tangential impulse
    const val IMPULSE_CAP = 9000.0             // bounded velocity per body and tick

    /**
     * Squares the scale ratio and clamps it: 1.2 gives 1.44, 0.5 gives 0.25 raised to 0.5, and 2.0
     * gives 4.0 lowered to 2.5.
     */
    fun mass(scaleRatio: Double): Double =
        (scaleRatio * scaleRatio).coerceIn(0.5, 2.5)

    /**
     * Three [x, y, radius] circles whose radius is half the shorter side, placed at both ends and
     * the middle of the longer axis; a 100x40 box at left 0 gives centers x = 20, 50, 80.
     */
    fun circles(left: Double, top: Double, width: Double, height: Double): List<DoubleArray> {
        val radius = min(width, height) / 2.0
        val cy = top + height / 2.0
        return if (width >= height) {
            listOf(
                doubleArrayOf(left + radius, cy, radius),
                doubleArrayOf(left + width / 2.0, cy, radius),
                doubleArrayOf(left + width - radius, cy, radius),
            )
        } else {
            val cx = left + width / 2.0
            listOf(
                doubleArrayOf(cx, top + radius, radius),
                doubleArrayOf(cx, top + height / 2.0, radius),
                doubleArrayOf(cx, top + height - radius, radius),
            )
        }
    }

    fun solve(
        bodies: List<CollisionBody>,
        restitution: Double,
        dt: Double,
        iterations: Int = ITERATIONS,
    ): List<CollisionOutcome> {
        // Fewer than two bodies, or later no contacts at all, yields an empty list rather than
        // zero outcomes.
        if (bodies.size < 2) return emptyList()
        // Immovable bodies and those with zero or negative mass get inverse mass 0, so they take
        // no share of impulse or separation.
        val inverseMass = bodies.map { body ->
            if (body.immovable || body.mass <= 0.0) 0.0 else 1.0 / body.mass
        }
        val dx = DoubleArray(bodies.size)
        val dy = DoubleArray(bodies.size)
        val dvx = DoubleArray(bodies.size)
        val dvy = DoubleArray(bodies.size)
        val impact = DoubleArray(bodies.size)
        val initialContacts = ArrayList<Contact>(4)
        val tunneledContacts = ArrayList<Contact>(2)
        // Pairs are visited with i < j, and every impulse uses the input velocities, not ones
        // changed earlier in this loop.
        for (i in bodies.indices) {
            for (j in i + 1 until bodies.size) {
                val a = bodies[i]
                val b = bodies[j]
                val discrete = overlap(a, b)
                val contact = when {
                    // The swept test only runs for pairs that do not overlap; pairs with neither
                    // kind of contact are skipped.
                    discrete != null -> Contact(i, j, discrete.overlap, discrete.nx, discrete.ny, false)
                    else -> swept(a, b, dt)?.let { Contact(i, j, it.overlap, it.nx, it.ny, true) } ?: continue
                }
                initialContacts += contact
                if (contact.forceFull) tunneledContacts += contact
                val imp = applyImpulse(a, b, inverseMass[i], inverseMass[j], contact, restitution)
                if (imp != null) {
                    // The impulse acts on j along the normal from i to j and equally against i,
                    // each scaled by its own inverse mass.
                    dvx[i] -= imp[0] * inverseMass[i]; dvy[i] -= imp[1] * inverseMass[i]
                    dvx[j] += imp[0] * inverseMass[j]; dvy[j] += imp[1] * inverseMass[j]
                    val m = hypot(imp[0], imp[1])
                    impact[i] = maxOf(impact[i], inverseMass[i] * m)
                    impact[j] = maxOf(impact[j], inverseMass[j] * m)
                }
            }
        }
        if (initialContacts.isEmpty()) return emptyList()
        // Full first-contact for tunneled contacts has priority over ordinary iterative passes.
        for (contact in tunneledContacts) separate(inverseMass, contact, contact.overlap, contact.nx, contact.ny, dx, dy)
        val passes = iterations.coerceAtLeast(1)
        for (pass in 0 until passes) {
            // Each pass re-measures overlaps using the offsets gathered so far. Swept contacts,
            // pairs no longer touching and overlaps within SLOP drop out. The rest are handled
            // deepest first, with ties going to lower i and then lower j.
            val work = initialContacts.mapNotNull { contact ->
                if (contact.forceFull) return@mapNotNull null
                val current = overlapNow(bodies, contact, dx, dy) ?: return@mapNotNull null
                if (current.overlap <= SLOP) null else Triple(contact, current, current.overlap)
            }.sortedWith(compareByDescending<Triple<Contact, Overlap, Double>> { it.third }
                .thenBy { it.first.i }
                .thenBy { it.first.j })
            if (work.isEmpty()) break
            for ((contact, current, _) in work) {
                separate(inverseMass, contact, current.overlap, current.nx, current.ny, dx, dy)
            }
        }
        return bodies.indices.map { CollisionOutcome(bodies[it].id, dx[it], dy[it], dvx[it], dvy[it], impact[it]) }
    }

    /**
     * Returns the deepest overlap among the nine circle pairs, with a unit normal pointing from
     * a's circle toward b's; when depths are equal, the first pair found is kept.
     */
    private fun overlap(a: CollisionBody, b: CollisionBody): Overlap? {
        // Cheap bound for disjoint islands before deriving their exact three-circle hulls.
        if (abs((b.left + b.width / 2.0) - (a.left + a.width / 2.0)) >= a.width / 2.0 + b.width / 2.0 ||
            abs((b.top + b.height / 2.0) - (a.top + a.height / 2.0)) >= a.height / 2.0 + b.height / 2.0
        ) return null
        var best: Overlap? = null
        for (ca in circles(a.left, a.top, a.width, a.height)) {
            for (cb in circles(b.left, b.top, b.width, b.height)) {
                var dx = cb[0] - ca[0]
                var dy = cb[1] - ca[1]
                val d = hypot(dx, dy)
                val ov = ca[2] + cb[2] - d
                if (ov <= 0.0 || (best != null && ov <= best.overlap)) continue
                if (d > 1e-6) {
                    dx /= d; dy /= d
                } else {
                    // Exact center overlap has no geometric direction. Derive symmetric fallback
                    // from stable IDs instead of map or platform iteration order.
                    val fallback = fallbackDirection(a.id, b.id)
                    dx = fallback[0]; dy = fallback[1]
                }
                best = Overlap(ov, dx, dy)
            }
        }
        return best
    }

    private fun overlapNow(
        bodies: List<CollisionBody>,
        contact: Contact,
        dx: DoubleArray,
        dy: DoubleArray,
    ): Overlap? {
        val a = bodies[contact.i].shifted(dx[contact.i], dy[contact.i])
        val b = bodies[contact.j].shifted(dx[contact.j], dy[contact.j])
        return overlap(a, b)
    }

    private fun CollisionBody.shifted(x: Double, y: Double): CollisionBody =
        CollisionBody(id, left + x, top + y, width, height, vx, vy, mass, immovable)

    /**
     * Pushes i against the normal and j along it, split by inverse-mass share. The step is
     * normally 60% of the depth beyond SLOP, held within 1 to 12 px, so depth 10 gives 5.7 and
     * depth 0.6 gives 1.0. Swept contacts and depths over 48 move by the depth capped at 48.
     */
    private fun separate(
        inverseMass: List<Double>,
        contact: Contact,
        overlap: Double,
        nx: Double,
        ny: Double,
        dx: DoubleArray,
        dy: DoubleArray,
    ) {
        val total = inverseMass[contact.i] + inverseMass[contact.j]
        if (total <= 0.0) return
        val bypass = contact.forceFull || overlap > MAX_SEPARATION * 4.0
        val needed = max(0.0, overlap - SLOP)
        val magnitude = if (bypass) min(overlap, MAX_SEPARATION * 4.0)
        else max(MIN_SEPARATION, min(MAX_SEPARATION, needed * OVERLAP_RATIO))
        val ratioI = inverseMass[contact.i] / total
        val ratioJ = inverseMass[contact.j] / total
        dx[contact.i] -= nx * magnitude * ratioI; dy[contact.i] -= ny * magnitude * ratioI
        dx[contact.j] += nx * magnitude * ratioJ; dy[contact.j] += ny * magnitude * ratioJ
    }

    /**
     * Solves |p + v t| = r for the earliest t in [0, 1], where p is the centre offset, v is the
     * relative displacement over dt, and r sums each body's half shorter side. Centres already
     * within r, near-zero motion, a miss, or a later hit all return null. The normal points from a
     * toward b at contact, and the depth is a fixed 1.0.
     */
    private fun swept(a: CollisionBody, b: CollisionBody, dt: Double): Overlap? {
        if (dt <= 0.0) return null
        val radius = min(a.width, a.height) / 2.0 + min(b.width, b.height) / 2.0
        val px = (a.left + a.width / 2.0) - (b.left + b.width / 2.0)
        val py = (a.top + a.height / 2.0) - (b.top + b.height / 2.0)
        val vx = (a.vx - b.vx) * dt
        val vy = (a.vy - b.vy) * dt
        val c = px * px + py * py - radius * radius
        if (c <= 0.0) return null
        val aa = vx * vx + vy * vy
        if (aa <= 1e-9) return null
        val bb = px * vx + py * vy
        val discriminant = bb * bb - aa * c
        if (discriminant < 0.0) return null
        val t = (-bb - sqrt(discriminant)) / aa
        if (t !in 0.0..1.0) return null
        val mx = px + vx * t; val my = py + vy * t
        val d = hypot(mx, my)
        if (d <= 1e-9) return null
        val normalX = -mx / d; val normalY = -my / d
        // The separation cap is raised at the call site by requesting an exact first-contact step.
        return Overlap(1.0, normalX, normalY)
    }

    /**
     * Returns the impulse on b (a receives its negative), or null when both bodies are immovable
     * or they are not closing along the normal. Restitution applies only above 80 px/s of closing
     * speed. For example, equal unit masses closing at 200 px/s with restitution 0.82 give jn =
     * 1.82 * 200 / 2 = 182, and friction is clamped to 8% of jn.
     */
    private fun applyImpulse(
        a: CollisionBody,
        b: CollisionBody,
        invA: Double,
        invB: Double,
        contact: Contact,
        restitution: Double,
    ): DoubleArray? {
        val invMass = invA + invB
        if (invMass <= 0.0) return null
        val rvAxis = (b.vx - a.vx) * contact.nx + (b.vy - a.vy) * contact.ny
        if (rvAxis >= 0.0) return null
        val scaledRestitution = restitution.coerceIn(0.0, 1.0)
            .let { if (rvAxis < -MIN_APPROACH_SPEED) it else 0.0 }
        var jn = -(1.0 + scaledRestitution) * rvAxis / invMass
        val velocityCap = IMPULSE_CAP / max(invA, invB)
        jn = min(jn, velocityCap)
        var jx = contact.nx * jn
        var jy = contact.ny * jn
        val tx = -contact.ny
        val ty = contact.nx
        val rvT = (b.vx - a.vx) * tx + (b.vy - a.vy) * ty
        if (abs(rvT) > 1e-6) {
            val jt = (-rvT / invMass).coerceIn(-FRICTION * abs(jn), FRICTION * abs(jn))
            jx += tx * jt; jy += ty * jt
        }
        return doubleArrayOf(jx, jy)
    }

    /**
     * Penetration depth and unit normal from the first body toward the second.
     */
    private class Overlap(val overlap: Double, val nx: Double, val ny: Double)

    /**
     * Turns the two IDs into a whole-degree angle; IDs 1 and 2 give (31 + 34) % 360 = 65 degrees.
     */
    private fun fallbackDirection(idA: Int, idB: Int): DoubleArray {
        val angle = ((idA * 31 + idB * 17) % 360) * (Math.PI / 180.0)
        return doubleArrayOf(cos(angle), sin(angle))
    }

    /**
     * i < j index into the solve input; forceFull marks a swept contact, which is separated once
     * in full and skipped by the iterative passes.
     */
    private class Contact(
        val i: Int,
        val j: Int,
        val overlap: Double,
        val nx: Double,
        val ny: Double,
        val forceFull: Boolean,
    )
}
