package io.github.elsania.mobile.modules

import android.content.Context
import io.github.elsania.mobile.PetHandle
import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.SourceBox

/**
 * What a module may touch, and nothing more. The runtime implements this; modules depend on the interface
 * only, which keeps them unit-testable against a fake host without Android or a running mascot.
 */
interface ModuleHost {
    /** Application context — for clip decoding, playback, and resources. */
    val context: Context
    /**
     * CollisionModule reads this each tick; ClickSoundModule re-applies it in onOptionsChanged.
     */
    val options: PetOptions

    /** Live pets, each carrying its own engine and handles. */
    val pets: List<PetHandle>

    /** The shared body bounding box in source pixels — the collision footprint. */
    val bodyBox: SourceBox

    /** The composed phrase vocabulary. */
    fun effectivePhrases(): List<String>
    val builtinPhrases: List<String>

    /** Clock, ms. */
    fun now(): Long

    /** [pet]'s size multiplier. */
    fun scaleRatio(pet: PetHandle): Double

    /** Active companion count. */
    fun companionCount(): Int

    /** Exit [pet] if it is a companion instance. */
    fun exitCompanion(pet: PetHandle): Boolean

    /** Add a companion instance; false when it could not be added. */
    fun spawnCompanion(): Boolean

    /** Squash [pet] with a jelly deformation. */
    fun squash(pet: PetHandle)

    /** Show a host-drawn phrase bubble for [pet] for [durationMs]. */
    fun showPhrase(pet: PetHandle, text: String, durationMs: Long)

    /** Take [pet]'s phrase bubble down immediately. */
    fun clearPhrase(pet: PetHandle)
}
