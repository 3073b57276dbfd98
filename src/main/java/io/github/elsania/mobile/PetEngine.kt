package io.github.elsania.mobile

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.tanh
import kotlin.random.Random

/**
 * Pet state and tick logic.
 *
 * Deterministic: pass a seeded [Random] and, given the same clips and inputs, two engines reproduce
 * the same behaviour.
 *
 * Positions are kept clamped to the current bounds and can be read back normalised to [0,1].
 */
class PetEngine(
    /** Every clip the pet has; they are grouped by [ClipSpec.group]. An `idle` group is required. */
    clips: List<ClipSpec>,
    /** Injected for deterministic tests. */
    private val random: Random = Random.Default,
) {
    /**
     * Every group used here (idle, turn, move, click, drag) must exist, since getValue throws
     * NoSuchElementException on a missing one.
     */
    private val groups: Map<String, List<ClipSpec>> = clips.groupBy { it.group }

    /** The clip currently playing. */
    var clip: ClipSpec = groups.getValue("idle").first()
        private set

    var mode = PetMode.IDLE
        private set

    /**
     * Seconds into the current clip; every mode change resets it to 0.
     */
    private var elapsed = 0.0
    /**
     * Bounds start at 0, so until [resize] every position clamps to 0.
     */
    private var right = 0.0
    private var bottom = 0.0
    private var moveTarget = 0.0
    private var moveStart = 0.0
    private var pendingMove: ClipSpec? = null

    var facingRight = false
        private set

    /** When false the pet does not start walking on its own. */
    var wander = true

    /** While true, [advance], [shift] and [nudge] do nothing and a [release] never throws. */
    var paused = false

    /** Body position, clamped to the current bounds. */
    var x = 0.0
        private set
    var y = 0.0
        private set

    /** Body velocity, used while [mode] is [PetMode.THROWN]. */
    var vx = 0.0
        private set
    var vy = 0.0
        private set

    /** Normalised horizontal position. */
    val normalizedX: Double get() = if (right > 0.0) (x / right).coerceIn(0.0, 1.0) else 0.0

    /** Normalised vertical position. */
    val normalizedY: Double get() = if (bottom > 0.0) (y / bottom).coerceIn(0.0, 1.0) else 0.0

    /** The frame to draw: elapsed seconds through the clip times its fps, rounded down and clamped. */
    val frameIndex: Int get() = (elapsed * clip.fps).toInt().coerceIn(0, clip.frames - 1)

    /** Stop wandering and stand still, also ending a turn or move already under way. */
    fun stopWandering() {
        wander = false
        if (mode == PetMode.MOVE || mode == PetMode.TURN) idle()
    }

    /** Set the body position, clamped to the bounds; non-finite coordinates are ignored. */
    fun placeAt(bodyX: Double, bodyY: Double) {
        if (bodyX.isFinite()) x = bodyX.coerceIn(0.0, right)
        if (bodyY.isFinite()) y = bodyY.coerceIn(0.0, bottom)
    }

    /** Shift the body by a relative delta, clamped to the bounds; velocity is untouched. */
    fun shift(dx: Double, dy: Double) {
        if (paused) return
        if (dx.isFinite()) x = (x + dx).coerceIn(0.0, right)
        if (dy.isFinite()) y = (y + dy).coerceIn(0.0, bottom)
    }

    /**
     * Shift the body by a relative offset and add to its velocity, putting it into flight.
     * Ignored while paused or dragged.
     */
    fun nudge(dx: Double, dy: Double, dvx: Double, dvy: Double) {
        if (paused || mode == PetMode.DRAG) return
        shift(dx, dy)
        // No velocity is added when either the current value or the delta is non-finite, so NaN
        // cannot reach the flight step.
        if (!vx.isFinite() || !vy.isFinite() || !dvx.isFinite() || !dvy.isFinite()) return
        vx += dvx
        vy += dvy
        facingRight = vx > 0.0
        // Already flying: the clip and its elapsed time carry on uncut.
        if (mode != PetMode.THROWN) enter(PetMode.THROWN, pick("drag"))
    }

    /** Resize tracking: re-derive pixels from the normalised anchor, clamp into the new bounds. */
    fun resize(width: Double, height: Double) {
        // Read before the bounds change, since both divide by the old size.
        val nx = normalizedX
        val ny = normalizedY
        right = if (width.isFinite()) width.coerceAtLeast(0.0) else 0.0
        bottom = if (height.isFinite()) height.coerceAtLeast(0.0) else 0.0
        restorePosition(nx, ny)
        // The move target is in old pixels, so these modes restart from idle.
        if (mode == PetMode.MOVE || mode == PetMode.TURN || mode == PetMode.DRAG) idle()
    }

    /** Restore a normalised anchor, clamped to the current size. */
    fun restorePosition(normalizedX: Double, normalizedY: Double) {
        // A non-finite anchor falls back to 0.7 across and the bottom edge.
        x = (if (normalizedX.isFinite()) normalizedX else 0.7).coerceIn(0.0, 1.0) * right
        y = (if (normalizedY.isFinite()) normalizedY else 1.0).coerceIn(0.0, 1.0) * bottom
    }

    // --- mode choice ---

    /** A random clip from [group], drawn from the injected RNG. */
    private fun pick(group: String): ClipSpec = groups.getValue(group).random(random)

    private fun enter(next: PetMode, animation: ClipSpec) {
        mode = next
        clip = animation
        elapsed = 0.0
    }

    private fun idle() {
        vx = 0.0
        vy = 0.0
        pendingMove = null
        enter(PetMode.IDLE, pick("idle"))
    }

    /** Play a click-reaction animation; [advance] returns to idle when it ends. */
    fun click() {
        vx = 0.0
        vy = 0.0
        pendingMove = null
        enter(PetMode.CLICK, pick("click"))
    }

    /** Enter [PetMode.DRAG] from any mode, dropping velocity and any pending move. */
    fun beginDrag() {
        vx = 0.0
        vy = 0.0
        pendingMove = null
        enter(PetMode.DRAG, pick("drag"))
    }

    /** Leave [PetMode.DRAG] for idle without a throw. */
    fun cancelDrag() {
        if (mode == PetMode.DRAG) idle()
    }

    /** Place the body during a drag, clamped to the bounds. */
    fun dragTo(bodyX: Double, bodyY: Double) {
        if (mode != PetMode.DRAG) return
        if (bodyX.isFinite()) x = bodyX.coerceIn(0.0, right)
        if (bodyY.isFinite()) y = bodyY.coerceIn(0.0, bottom)
    }

    /**
     * End a drag. A speed below 500, a non-finite one, or a paused engine returns to idle; otherwise
     * the pet is thrown.
     */
    fun release(velocityX: Double, velocityY: Double) {
        if (mode != PetMode.DRAG) return
        val measured = hypot(velocityX, velocityY)
        if (paused || !measured.isFinite() || measured < 500.0) {
            idle()
            return
        }
        // Soft cap: `cap · tanh(speed / cap)` approaches 4800 without a hard clamp.
        val cap = 4800.0
        // For example, 500 settles to about 498 and 4800 to about 3656; no speed reaches 4800.
        val settled = cap * tanh(measured / cap)
        // Scaling both components keeps the direction, and measured is at least 500 here, so there
        // is no division by zero.
        vx = velocityX * settled / measured
        vy = velocityY * settled / measured
        facingRight = vx > 0.0
        enter(PetMode.THROWN, pick("drag"))
    }

    // --- tick ---

    /** Advance one frame; each step is capped at 0.05 seconds. */
    fun advance(seconds: Double) {
        if (paused || !seconds.isFinite() || seconds <= 0) return
        // A long stall, such as 0.3 s, advances only 0.05 s, so flights and moves don't jump.
        val dt = min(seconds, 0.05)
        elapsed += dt
        when (mode) {
            PetMode.IDLE -> if (elapsed >= clip.duration) enterIdleOrWander()
            PetMode.TURN -> if (elapsed >= clip.duration) {
                val next = pendingMove
                // Wandering switched off mid-turn drops the queued move.
                if (next == null || !wander) idle() else {
                    // Direction comes from the current x, which [shift] may have moved during the
                    // turn.
                    facingRight = moveTarget > x
                    moveStart = x
                    enter(PetMode.MOVE, next)
                }
            }
            PetMode.MOVE -> {
                if (!wander) { idle(); return }
                // Progress through the clip is eased by the clip's `curve`, linearly interpolated,
                // then mapped onto the travel.
                val t = (elapsed / clip.duration).coerceIn(0.0, 1.0)
                val f = if (clip.curve.size < 2) t else {
                    // For example, curve [0, 0.5, 1] at t = 0.75 gives at = 1.5, lo = 1, f = 0.5 +
                    // 0.5·0.5 = 0.75.
                    val at = (clip.curve.size - 1) * t
                    val lo = at.toInt()
                    // At t = 1, lo is the last index, and min keeps hi in range.
                    val hi = clip.curve[min(lo + 1, clip.curve.lastIndex)]
                    val base = clip.curve[lo]
                    base + (hi - base) * (at - lo)
                }
                x = (moveStart + (moveTarget - moveStart) * f).coerceIn(0.0, right)
                if (elapsed >= clip.duration) idle()
            }
            PetMode.CLICK -> if (elapsed >= clip.duration) idle()
            PetMode.DRAG -> {
                // The drag animation loops; the position is set through [dragTo].
                elapsed %= clip.duration
            }
            PetMode.THROWN -> {
                elapsed %= clip.duration // the flight animation loops
                val s = ThrowMath.step(x, y, vx, vy, dt, right, bottom)
                x = s.x
                y = s.y
                vx = s.vx
                vy = s.vy
                // Below 15 the flight is nearly vertical, so the facing stays as it was.
                if (abs(vx) > 15) facingRight = vx > 0
                // Rest when within 1 unit of the floor and nearly still, or after a bounce that
                // left the body slow.
                val landed = y >= bottom - 1 && abs(vy) < 1 && abs(vx) < 15 ||
                    (s.bounced && hypot(vx, vy) < 40 && abs(vy) < 1)
                if (landed) idle()
            }
        }
    }

    private fun enterIdleOrWander() {
        // A walk starts 40% of the time. Short-circuiting means the RNG is drawn only when
        // wandering with a nonzero width, which matters for seeded runs.
        if (wander && right != 0.0 && random.nextDouble() >= 0.6) {
            val m = pick("move")
            // Near an edge force a step inward so the pet doesn't pin to the wall; otherwise random.
            val dir = when {
                // Edge zones are 20% of the width: with right 1000, any x below 200 steps right.
                x < right * 0.2 -> 1
                x > right * 0.8 -> -1
                random.nextBoolean() -> 1
                else -> -1
            }
            // Clamped, so a step near a wall may be shorter than stride.
            moveTarget = (x + dir * m.stride).coerceIn(0.0, right)
            moveStart = x
            pendingMove = m
            // Facing the wrong way: turn first, and the queued move starts when the turn clip
            // ends.
            if ((moveTarget > x) != facingRight) {
                enter(PetMode.TURN, pick("turn"))
            } else {
                enter(PetMode.MOVE, m)
            }
        } else {
            idle()
        }
    }
}
