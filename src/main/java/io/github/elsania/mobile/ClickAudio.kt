/*
 * Plays short press and release click sounds through an Output built by the injected factory, and
 * reports load progress as a State through the changed callback. configure creates or reuses the
 * output. Each load callback from the factory runs refresh, which recomputes the state and flushes
 * waiting requests. press and release throttle and record a request per sound, and flush plays it
 * once the output reports that sound ready. close advances generation so callbacks from a
 * discarded output do nothing.
 */
package io.github.elsania.mobile

class ClickAudio(
    private val factory: (String?, () -> Unit) -> Output,
    private val now: () -> Long,
    private val changed: (State) -> Unit = {},
    private val played: () -> Unit = {},
) : AutoCloseable {
    interface Output : AutoCloseable {
        val failed: Boolean
        fun ready(sound: Sound): Boolean
        fun setVolume(volume: Float)
        fun play(sound: Sound, volume: Float): Boolean
        fun diagnostics(): String
    }

    enum class Sound { PRESS, RELEASE }
    enum class State { IDLE, LOADING, READY, ERROR }

    private var output: Output? = null
    private var source: String? = null
    private var volume = 0.7f
    private var generation = 0L
    private val pending = LinkedHashMap<Sound, Long>()
    private val lastRequest = LinkedHashMap<Sound, Long>()
    var state = State.IDLE
        private set

    fun configure(uri: String?, gain: Float) {
        // Gains are clamped, so 1.5 becomes 1.0, and NaN or infinity fall back to 0.7.
        volume = if (gain.isFinite()) gain.coerceIn(0f, 1f) else 0.7f
        // With the same source and a live output, only the volume changes; the comparison also
        // matches two null sources.
        if (output != null && source == uri) {
            output?.setVolume(volume)
            return
        }
        close()
        source = uri
        val revision = generation
        setState(State.LOADING)
        // Load callbacks from an output replaced since then are ignored.
        output = factory(uri) {
            if (revision == generation) refresh()
        }
        output?.setVolume(volume)
        refresh()
    }

    fun press() = request(Sound.PRESS)
    // Release clicks are requested only when no source URI is configured.
    fun release() { if (source == null) request(Sound.RELEASE) }

    private fun request(sound: Sound) {
        val playable = output ?: return
        if (playable.failed) return
        val time = now()
        val last = lastRequest[sound]
        // Requests closer than 80 ms to the previous one are dropped.
        if (last != null && time - last < 80) return
        // Only accepted requests update the timestamp, so presses at 0, 50 and 90 ms play at 0 and
        // 90.
        lastRequest[sound] = time
        pending[sound] = time
        flush(sound)
    }

    private fun flush(sound: Sound) {
        val requestedAt = pending[sound] ?: return
        val playable = output ?: return
        // Pending requests older than a second are discarded rather than played late.
        if (now() - requestedAt > 1000 || playable.failed) {
            pending.remove(sound)
            return
        }
        // A sound that is not yet loaded stays pending until a later refresh flushes it.
        if (!playable.ready(sound)) return
        pending.remove(sound)
        if (playable.play(sound, volume)) played() else setState(State.ERROR)
    }

    private fun refresh() {
        val playable = output ?: return
        if (playable.failed) {
            pending.clear()
            setState(State.ERROR)
            return
        }
        val ready = playable.ready(Sound.PRESS) &&
            (source != null || playable.ready(Sound.RELEASE))
        setState(if (ready) State.READY else State.LOADING)
        Sound.entries.forEach(::flush)
    }

    private fun setState(value: State) {
        state = value
        changed(value)
    }

    fun diagnostics(): String =
        "audioState=$state ${output?.diagnostics().orEmpty()} pending=${pending.size}"

    override fun close() {
        generation++
        pending.clear()
        lastRequest.clear()
        output?.close()
        output = null
        setState(State.IDLE)
    }
}
