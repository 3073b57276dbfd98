/*
 * Plays the pet's press and release click sounds, either from bundled resources through a
 * SoundPool with a MediaPlayer per sound as backup, or from a user-chosen URI through a single
 * MediaPlayer for the press sound only. The constructor starts all loading and, if the press sound
 * is not yet playable, posts a five-second timeout that fails the whole output. Pool load and
 * player prepare or error callbacks update the shared id, loaded and prepared sets and the failure
 * flag, then call `changed`. `play` checks `ready`, tries the pool first and falls back to the
 * player. `close` releases everything and turns later callbacks into no-ops.
 */
package io.github.elsania.mobile

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.elsania.mobile.ClickAudio.Sound

class AndroidClickOutput(
    context: Context,
    uri: String?,
    private val changed: () -> Unit,
) : ClickAudio.Output {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private val handler = Handler(Looper.getMainLooper())
    private var pool: SoundPool? = null
    /**
     * Sample id returned by the pool for each sound; `loaded` and `failedIds` sort those ids by
     * the status their load completed with.
     */
    private val ids = LinkedHashMap<Sound, Int>()
    private val loaded = LinkedHashSet<Int>()
    private val failedIds = LinkedHashSet<Int>()
    /**
     * Latest pool stream per sound, kept so a volume change can reach streams that may still be
     * sounding.
     */
    private val streams = LinkedHashMap<Sound, Int>()
    private val players = LinkedHashMap<Sound, MediaPlayer>()
    /**
     * Sounds whose MediaPlayer can be started; a sound counts as ready if it is here or its pool
     * id is in `loaded`.
     */
    private val prepared = LinkedHashSet<Sound>()
    private var gain = 0.7f
    private var closed = false
    private var failedFlag = false
    private var path = "loading"

    // Gives up if the press sound is still not playable after the load delay.
    private val timeout = Runnable {
        if (!closed && !ready(Sound.PRESS)) fail()
    }

    init {
        if (uri == null) loadBundled(context) else loadCustom(context, uri)
        // On the bundled path the players are usually prepared already, so the timeout is mostly
        // needed for the asynchronous custom-URI prepare.
        if (!ready(Sound.PRESS) && !failed) handler.postDelayed(timeout, 5_000)
    }

    override val failed: Boolean get() = failedFlag

    private fun loadBundled(context: Context) {
        val resources = mapOf(
            Sound.PRESS to R.raw.click_press,
            Sound.RELEASE to R.raw.click_release,
        )
        try {
            val soundPool = SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(attributes)
                .build()
                .also { it.setOnLoadCompleteListener { loadedPool, id, status ->
                    if (!closed && loadedPool == pool) {
                        (if (status == 0) loaded else failedIds).add(id)
                        // Recomputed on each load result: the output fails only when some sound's
                        // pool load failed and that sound also has no prepared player. For
                        // example, if PRESS fails in the pool but its player is prepared, the flag
                        // stays false.
                        failedFlag = ids.isNotEmpty() && ids.any { (sound, value) ->
                            value in failedIds && sound !in prepared
                        }
                        changed()
                    }
                } }
            for ((sound, resource) in resources) ids[sound] = soundPool.load(context, resource, 1)
            pool = soundPool
        } catch (error: RuntimeException) {
            Log.e("PetOverlay", "SoundPool unavailable", error)
        }
        // MediaPlayer fallback for sounds the pool cannot play.
        for ((sound, resource) in resources) {
            try {
                MediaPlayer.create(context, resource, attributes, 0)?.let {
                    players[sound] = it
                    prepared.add(sound)
                    it.setVolume(gain, gain)
                    it.setOnErrorListener { _, _, _ ->
                        prepared.remove(sound)
                        // A player error is only fatal if the pool has not loaded the same sound.
                        failedFlag = ids[sound] !in loaded
                        changed()
                        true
                    }
                }
            } catch (error: RuntimeException) {
                Log.e("PetOverlay", "Tap fallback unavailable", error)
            }
        }
        // Fails right away if some sound is neither ready nor has a nonzero pool id, for example
        // when building the pool threw and a player could not be created, leaving no pending load
        // that could still make it playable.
        failedFlag = resources.keys.any { sound -> !ready(sound) && (ids[sound] ?: 0) == 0 }
    }

    private fun loadCustom(context: Context, uri: String) {
        // Only PRESS is set up here, so RELEASE is never ready when a custom URI is used.
        val sound = Sound.PRESS
        val player = MediaPlayer()
        players[sound] = player
        try {
            player.setAudioAttributes(attributes)
            player.setDataSource(context, Uri.parse(uri))
            player.setOnPreparedListener {
                // Ignores a prepare that finishes after `close` or for a player no longer in the
                // map.
                if (!closed && players[sound] == it) {
                    prepared.add(sound)
                    handler.removeCallbacks(timeout)
                    it.setVolume(gain, gain)
                    changed()
                }
            }
            player.setOnErrorListener { _, _, _ -> if (!closed) fail(); true }
            player.prepareAsync()
        } catch (error: Exception) {
            Log.e("PetOverlay", "Cannot open selected tap audio", error)
            fail()
        }
    }

    /**
     * Clears players but leaves pool state; because `ready` checks `failed`, nothing plays
     * afterwards.
     */
    private fun fail() {
        failedFlag = true
        handler.removeCallbacks(timeout)
        prepared.clear()
        players.values.forEach { it.release() }
        players.clear()
        changed()
    }

    override fun ready(sound: Sound): Boolean = !closed && !failed &&
        (sound in prepared || ids[sound] in loaded)

    override fun play(sound: Sound, volume: Float): Boolean {
        if (!ready(sound)) return false
        setVolume(volume)
        // A stream id of 0 from the pool, or no pool at all, falls through to the MediaPlayer
        // path.
        ids[sound]?.takeIf { it in loaded }?.let { id ->
            val stream = pool?.play(id, gain, gain, 1, 0, 1f) ?: 0
            if (stream != 0) {
                streams[sound] = stream
                path = "pool-${sound.name.lowercase()}"
                return true
            }
        }
        val player = players[sound] ?: return false
        return try {
            player.setVolume(gain, gain)
            // Rewinds so each tap plays from the start, even if the previous one is still playing.
            player.seekTo(0)
            player.start()
            path = "media-${sound.name.lowercase()}"
            true
        } catch (error: IllegalStateException) {
            Log.e("PetOverlay", "Tap playback failed", error)
            fail()
            false
        }
    }

    override fun setVolume(volume: Float) {
        gain = volume
        streams.values.forEach { pool?.setVolume(it, gain, gain) }
        prepared.forEach { players[it]?.setVolume(gain, gain) }
    }

    override fun diagnostics(): String = "path=$path loaded=${loaded.size} prepared=${prepared.size}"

    override fun close() {
        // Idempotent; the `closed` flag also makes listeners that fire later do nothing.
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        pool?.release()
        pool = null
        players.values.forEach { it.release() }
        players.clear()
        prepared.clear()
        loaded.clear()
        streams.clear()
    }
}
