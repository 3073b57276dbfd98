/*
 * Connects pet press and click events to a ClickAudio that exists only while the module is
 * enabled. onEnable builds it with an Android output factory, the host clock and callbacks that
 * publish error state and play counts to PetRuntime. onDisable closes it and drops it.
 */
package io.github.elsania.mobile.modules

import io.github.elsania.mobile.AndroidClickOutput
import io.github.elsania.mobile.ClickAudio
import io.github.elsania.mobile.ModuleIds
import io.github.elsania.mobile.PetRuntime

/**
 * The feel of pressing the body: a click sound started on press and released on click. Owns the
 * [ClickAudio] for its lifetime.
 */
class ClickSoundModule : HostBoundModule() {
    override val id: String = ModuleIds.CLICK_SOUND

    private var audio: ClickAudio? = null

    override fun onEnable() {
        audio = ClickAudio(
            { uri, changed -> AndroidClickOutput(host.context, uri, changed) },
            host::now,
            { state -> PetRuntime.audioError.value = state == ClickAudio.State.ERROR },
            { PetRuntime.audioPlays.incrementAndGet() },
        )
        // Configures the audio at once with the current sound uri and volume, instead of waiting
        // for an options change.
        onOptionsChanged()
    }

    override fun onOptionsChanged() {
        audio?.configure(host.options.clickSoundUri, host.options.clickSoundVolume)
    }

    override fun onEvent(event: PetEvent) {
        when (event) {
            is PetEvent.Pressed -> audio?.press()
            is PetEvent.Clicked -> audio?.release()
            else -> {}
        }
    }

    override fun onDisable() {
        audio?.close()
        // Once this is null, the safe calls turn later events and option changes into no-ops.
        audio = null
    }

    override fun diagnostics(): String = audio?.diagnostics().orEmpty()
}
