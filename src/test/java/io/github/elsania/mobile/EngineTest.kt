package io.github.elsania.mobile

import kotlin.math.abs
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val clips = listOf("idle", "turn", "move", "click", "drag").map {
        ClipSpec(it, it, fps = 10.0, frames = 4, stride = 200.0, curve = listOf(0.0, 0.5, 1.0))
    }

    private fun engine(x: Double) = PetEngine(clips, Random(7)).apply { resize(1000.0, 800.0); placeAt(x, 800.0) }

    private fun PetEngine.runUntil(done: () -> Boolean) {
        repeat(3_000) { if (done()) return; advance(1 / 60.0) }
    }

    @Test
    fun fastReleaseThrowsAndLandsSlowReleaseDrops() {
        val thrown = engine(500.0)
        thrown.beginDrag()
        thrown.release(2500.0, -1800.0)
        assertEquals(PetMode.THROWN, thrown.mode)
        assertTrue(thrown.facingRight)
        thrown.runUntil { thrown.mode != PetMode.THROWN }
        assertEquals(PetMode.IDLE, thrown.mode)
        assertEquals(800.0, thrown.y, 1.0)

        val dropped = engine(500.0)
        dropped.beginDrag()
        dropped.release(300.0, 0.0)
        assertEquals(PetMode.IDLE, dropped.mode)
        assertEquals(0.0, dropped.vx, 0.0)
    }

    @Test
    fun walkAgainstTheFacingTurnsFirst() {
        val pet = engine(50.0)
        pet.runUntil { pet.mode != PetMode.IDLE }
        assertEquals(PetMode.TURN, pet.mode)
        pet.runUntil { pet.mode != PetMode.TURN }
        assertEquals(PetMode.MOVE, pet.mode)
        assertTrue(pet.facingRight)
        pet.runUntil { pet.mode != PetMode.MOVE }
        assertEquals(250.0, pet.x, 1e-6)
    }

    @Test
    fun overlappingBodiesSeparateByInverseMass() {
        val light = CollisionBody(1, 0.0, 0.0, 100.0, 100.0, 0.0, 0.0, mass = 1.0, immovable = false)
        val heavy = CollisionBody(2, 50.0, 0.0, 100.0, 100.0, 0.0, 0.0, mass = 2.0, immovable = false)
        val (a, b) = Collision.solve(listOf(light, heavy), 0.82, 1 / 60.0)
        assertTrue(a.dx < 0 && b.dx > 0)
        assertEquals(-2 * b.dx, a.dx, 1e-9)
        assertEquals(0.0, abs(a.dy) + abs(b.dy), 1e-9)
    }
}
