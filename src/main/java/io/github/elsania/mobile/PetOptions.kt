package io.github.elsania.mobile

import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** Runtime-tunable overlay configuration. Persisted by [PetPreferences]. */
data class PetOptions(
    val size: Float = 1f,
    val wander: Boolean = true,
    val speech: Boolean = true,
    val phrases: List<String> = emptyList(),
    val speechMinSeconds: Float = DEFAULT_MIN_SECONDS,
    val speechMaxSeconds: Float = DEFAULT_MAX_SECONDS,
    val speechSeconds: Float = DEFAULT_SPEECH_SECONDS,
    /** Whether the click sound is played. */
    val clickSound: Boolean = true,
    /** 0..1 volume of the click sound. */
    val clickSoundVolume: Float = 0.7f,
    /** URI of the click sound, or null. */
    val clickSoundUri: String? = null,
    /** Whether companion pets are enabled. */
    val companions: Boolean = true,
    /** Whether pets collide with each other. */
    val collision: Boolean = true,
    /** Bounce bounciness, 0 = dead stop … 1 = frictionless mirror. */
    val collisionRestitution: Float = DEFAULT_RESTITUTION,
) {
    /** Random delay before the next speech bubble, in milliseconds. */
    fun speechDelayMs(random: Random = Random): Long {
        // Normalizing first gives finite bounds clamped to 5..600 s with min <= max; the defaults
        // 20..60 s become 20000..60000 ms.
        val options = normalized()
        val minimumMs = (options.speechMinSeconds * 1000f).toLong()
        val maximumMs = (options.speechMaxSeconds * 1000f).toLong()
        // Equal bounds give a fixed delay, and this keeps the bound passed to nextLong positive.
        if (maximumMs <= minimumMs) return minimumMs
        // The +1 makes the maximum inclusive: 20000..60000 ms draws from 40001 values.
        return minimumMs + random.nextLong(maximumMs - minimumMs + 1L)
    }

    /**
     * Clamped to 1..30 s; the default 3.2 s gives 3200 ms.
     */
    fun speechDurationMs(): Long = (normalized().speechSeconds * 1000f).toLong()

    /** Whether the module with the given id is switched on by its group's settings. */
    fun enables(moduleId: String): Boolean = when (moduleId) {
        ModuleIds.SPEECH -> speech
        ModuleIds.WANDER -> wander
        ModuleIds.COMPANION -> companions
        ModuleIds.COLLISION -> collision
        ModuleIds.CLICK_SOUND -> clickSound
        else -> false
    }

    /**
     * Non-finite values fall back to defaults before clamping, and swapped bounds are reordered,
     * so 90 and 10 become 10..90. Flags, phrases and the URI pass through unchanged.
     */
    fun normalized(): PetOptions {
        val minimum = finite(speechMinSeconds, DEFAULT_MIN_SECONDS).coerceIn(MIN_SECONDS, MAX_SECONDS)
        val maximum = finite(speechMaxSeconds, DEFAULT_MAX_SECONDS).coerceIn(MIN_SECONDS, MAX_SECONDS)
        return copy(
            size = finite(size, 1f).coerceIn(0.6f, 1.6f),
            speechMinSeconds = min(minimum, maximum),
            speechMaxSeconds = max(minimum, maximum),
            speechSeconds = finite(speechSeconds, DEFAULT_SPEECH_SECONDS).coerceIn(
                MIN_SPEECH_SECONDS,
                MAX_SPEECH_SECONDS,
            ),
            clickSoundVolume = finite(clickSoundVolume, 0.7f).coerceIn(0f, 1f),
            collisionRestitution = finite(collisionRestitution, DEFAULT_RESTITUTION).coerceIn(0f, 1f),
        )
    }

    companion object {
        const val MIN_SPEECH_SECONDS = 1f
        const val MAX_SPEECH_SECONDS = 30f
        const val DEFAULT_MIN_SECONDS = 20f
        const val DEFAULT_MAX_SECONDS = 60f
        const val DEFAULT_SPEECH_SECONDS = 3.2f
        const val MIN_SECONDS = 5f
        const val MAX_SECONDS = 600f
        const val DEFAULT_RESTITUTION = 0.82f
    }

    /**
     * coerceIn lets NaN through unchanged, so NaN and infinities are replaced here first.
     */
    private fun finite(value: Float, fallback: Float): Float =
        value.takeIf { it.isFinite() } ?: fallback
}
