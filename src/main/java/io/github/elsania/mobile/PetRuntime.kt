package io.github.elsania.mobile

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide runtime state and counters. */
object PetRuntime {
    /**
     * Atomics and flows let any thread update these counters and this state without locks.
     */
    val state: MutableStateFlow<RuntimeState> = MutableStateFlow(RuntimeState())
    val draws = AtomicLong()
    val windowCount = AtomicInteger()
    val windowOps = AtomicLong()
    val bubbles = AtomicLong()
    val staleFrames = AtomicLong()
    val lastPhrase = AtomicReference("")

    /** Number of sounds played. */
    val audioPlays = AtomicLong()

    /** Whether audio playback has failed. */
    val audioError: MutableStateFlow<Boolean> = MutableStateFlow(false)
}
