package io.github.elsania.mobile.modules

import io.github.elsania.mobile.ModuleIds
import io.github.elsania.mobile.PetHandle
import io.github.elsania.mobile.PhraseBook
import kotlin.random.Random

/**
 * Idle speech bubbles: a per-pet timer is checked in the host frame; when it elapses a line is picked
 * and shown. Clicking a pet speaks too.
 *
 * Companion pets are skipped, and nothing is said while the pet's engine is paused. The phrase pool
 * comes from the host's effective phrases.
 */
class SpeechModule(
    private val random: Random = Random.Default,
) : HostBoundModule() {
    override val id: String = ModuleIds.SPEECH

    /**
     * Entries for pets that are gone stay until options change or the module is disabled.
     */
    private val nextAt = HashMap<Int, Long>() // pet.id → host clock ms when the next line is due
    private var spoken: Long = 0L

    override fun onFrame(pet: PetHandle, dt: Double) {
        if (pet.isCompanion || pet.engine.paused) return
        val pool = host.effectivePhrases()
        if (pool.isEmpty()) return
        val now = host.now()
        var due = nextAt[pet.id]
        if (due == null) {
            // A pet seen for the first time gets a delay drawn instead of speaking on this frame.
            due = now + host.options.speechDelayMs(random)
            nextAt[pet.id] = due
        }
        if (now < due) return
        // The next delay counts from now, not from the missed due time, so late frames never cause
        // catch-up bursts. Due 1000, frame at 1500, delay 3000 gives 4500.
        nextAt[pet.id] = now + host.options.speechDelayMs(random)
        speak(pet, pool)
    }

    override fun onEvent(event: PetEvent) {
        // Clicks ignore the paused engine and the idle timer, and do not reschedule it.
        if (event is PetEvent.Clicked && !event.pet.isCompanion) {
            speak(event.pet, host.effectivePhrases())
        }
    }

    override fun onOptionsChanged() {
        // Cadence/pool may have changed; re-draw lazily on the next frame.
        nextAt.clear()
    }

    override fun onDisable() {
        for (p in host.pets) host.clearPhrase(p)
        nextAt.clear()
    }

    override fun diagnostics(): String = "spoken=$spoken"

    private fun speak(pet: PetHandle, pool: List<String>) {
        // When pick yields null nothing is shown and spoken is not counted.
        val line = PhraseBook.pick(pool, random) ?: return
        spoken++
        host.showPhrase(pet, line, host.options.speechDurationMs())
    }
}
