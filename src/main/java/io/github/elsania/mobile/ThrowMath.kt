package io.github.elsania.mobile

import kotlin.math.abs
import kotlin.math.max

// Pure ballistic integration: solid floor at the bottom, solid ceiling and
// solid left/right walls at the frame edges.
object ThrowMath {
    fun step(x: Double, y: Double, vx: Double, vy: Double, dt: Double, right: Double, bottom: Double): ThrowStep {
        var nextX = x + vx * dt
        // Gravity is 1400 units/s². Velocity is updated before position, so the new vy moves y in
        // this step.
        var nextVy = vy + 1400.0 * dt
        var nextY = y + nextVy * dt
        var nextVx = vx
        var hit = false
        // Walls at 0 and right reflect the velocity, keeping 68% of the speed.
        if (nextX < 0) { nextX = 0.0; nextVx = abs(nextVx) * 0.68; hit = true }
        else if (nextX > right) { nextX = right; nextVx = -abs(nextVx) * 0.68; hit = true }
        if (nextY < 0) { nextY = 0.0; nextVy = abs(nextVy) * 0.68; hit = true }
        else if (nextY >= bottom) {
            nextY = bottom
            // Floor contact: bleed horizontal speed and stop a resting bounce.
            nextVx *= max(0.0, 1 - 2.5 * dt)
            nextVy = if (abs(nextVy) < 120.0) 0.0 else -abs(nextVy) * 0.68
            hit = true
        }
        return ThrowStep(nextX, nextY, nextVx, nextVy, hit)
    }
}
