/*
 * Stores the pet's settings, screen position and companion layout in a private SharedPreferences
 * file named "pet". options() rebuilds PetOptions from the stored keys, with a default for each
 * missing key, and then normalizes it. save() normalizes before writing, so values written by
 * save() already lie in the ranges that PetOptions.normalized() enforces. Every write goes through
 * apply(), which commits in the background. Listeners added with subscribe can check changed keys
 * against WATCHED_KEYS to tell option edits apart from position or layout writes.
 */
package io.github.elsania.mobile

import android.content.Context
import android.content.SharedPreferences

/** Persists [PetOptions] and the pet's last position. */
class PetPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pet", Context.MODE_PRIVATE)

    /**
     * A missing phrases key reads as an empty string, and splitting that on newlines passes a
     * one-element list holding an empty string to PhraseBook.clean. The final normalized() clamps
     * out-of-range or non-finite stored values, so a stored size of 2.0 reads back as 1.6.
     */
    fun options(): PetOptions = PetOptions(
        size = prefs.getFloat(KEY_SIZE, 1f),
        wander = prefs.getBoolean(KEY_WANDER, true),
        speech = prefs.getBoolean(KEY_SPEECH, true),
        phrases = PhraseBook.clean(prefs.getString(KEY_PHRASES, "").orEmpty().split('\n')),
        speechMinSeconds = prefs.getFloat(KEY_SPEECH_MIN, PetOptions.DEFAULT_MIN_SECONDS),
        speechMaxSeconds = prefs.getFloat(KEY_SPEECH_MAX, PetOptions.DEFAULT_MAX_SECONDS),
        speechSeconds = prefs.getFloat(KEY_SPEECH_SECONDS, PetOptions.DEFAULT_SPEECH_SECONDS),
        clickSound = prefs.getBoolean(KEY_CLICK_SOUND, true),
        clickSoundVolume = prefs.getFloat(KEY_CLICK_VOLUME, 0.7f),
        clickSoundUri = prefs.getString(KEY_CLICK_URI, null),
        companions = prefs.getBoolean(KEY_COMPANIONS, true),
        collision = prefs.getBoolean(KEY_COLLISION, true),
        collisionRestitution = prefs.getFloat(KEY_COLLISION_RESTITUTION, PetOptions.DEFAULT_RESTITUTION),
    ).normalized()

    fun save(options: PetOptions) {
        // Normalizing first also orders the speech interval, so a minimum of 90 and a maximum of
        // 30 are saved as 30 and 90.
        val normalized = options.normalized()
        prefs.edit()
            .putFloat(KEY_SIZE, normalized.size)
            .putBoolean(KEY_WANDER, normalized.wander)
            .putBoolean(KEY_SPEECH, normalized.speech)
            .putString(KEY_PHRASES, PhraseBook.asText(PhraseBook.clean(normalized.phrases)))
            .putFloat(KEY_SPEECH_MIN, normalized.speechMinSeconds)
            .putFloat(KEY_SPEECH_MAX, normalized.speechMaxSeconds)
            .putFloat(KEY_SPEECH_SECONDS, normalized.speechSeconds)
            .putBoolean(KEY_CLICK_SOUND, normalized.clickSound)
            .putFloat(KEY_CLICK_VOLUME, normalized.clickSoundVolume)
            .putString(KEY_CLICK_URI, normalized.clickSoundUri)
            .putBoolean(KEY_COMPANIONS, normalized.companions)
            .putBoolean(KEY_COLLISION, normalized.collision)
            .putFloat(KEY_COLLISION_RESTITUTION, normalized.collisionRestitution)
            .apply()
    }

    /**
     * With nothing saved, the pet starts at x 0.7 and y 1. A stored NaN or infinity falls back to
     * the same defaults.
     */
    fun position(): Pair<Double, Double> = Pair(
        positionCoordinate(KEY_POSITION_X, 0.7f),
        positionCoordinate(KEY_POSITION_Y, 1f),
    )

    private fun positionCoordinate(key: String, fallback: Float): Double =
        (prefs.getFloat(key, fallback).takeIf { it.isFinite() } ?: fallback)
            .coerceIn(0f, 1f)
            .toDouble()

    fun savePosition(x: Double, y: Double) {
        // A non-finite coordinate drops the whole write and keeps the previous position. Finite
        // values outside 0..1 are clamped, so an x of 1.4 is stored as 1.0.
        if (!x.isFinite() || !y.isFinite()) return
        prefs.edit()
            .putFloat(KEY_POSITION_X, x.coerceIn(0.0, 1.0).toFloat())
            .putFloat(KEY_POSITION_Y, y.coerceIn(0.0, 1.0).toFloat())
            .apply()
    }

    /** The persisted companion layout. */
    fun companionLayout(): List<Pair<Double, Double>> =
        CompanionCodec.decode(prefs.getString(KEY_COMPANION_LAYOUT, null))

    fun saveCompanionLayout(layout: List<Pair<Double, Double>>) {
        // companionLayout() reads this same key back through CompanionCodec.decode.
        prefs.edit().putString(KEY_COMPANION_LAYOUT, CompanionCodec.encode(layout)).apply()
    }

    /** Drop every saved setting and position. */
    fun reset() {
        // This also removes position and layout, so options() and position() return their defaults
        // afterwards.
        prefs.edit().clear().apply()
    }

    /** Observe changes to the saved preferences. */
    fun subscribe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        // SharedPreferences keeps listeners only weakly, so the caller must hold its own reference
        // until it calls unsubscribe.
        prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unsubscribe(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        const val KEY_SIZE = "size"
        const val KEY_WANDER = "wander"
        const val KEY_SPEECH = "speech"
        private const val KEY_PHRASES = "phrases"
        private const val KEY_SPEECH_MIN = "speechMin"
        private const val KEY_SPEECH_MAX = "speechMax"
        private const val KEY_SPEECH_SECONDS = "speechSeconds"
        private const val KEY_CLICK_SOUND = "clickSound"
        private const val KEY_CLICK_VOLUME = "clickVolume"
        private const val KEY_CLICK_URI = "clickUri"
        /**
         * Position keys are left out of WATCHED_KEYS, so the frequent savePosition writes can be
         * told apart from option changes.
         */
        private const val KEY_POSITION_X = "x"
        private const val KEY_POSITION_Y = "y"
        private const val KEY_COMPANIONS = "companions"
        private const val KEY_COLLISION = "collision"
        private const val KEY_COLLISION_RESTITUTION = "collisionRestitution"
        /** Companion layout, encoded by [CompanionCodec]. */
        private const val KEY_COMPANION_LAYOUT = "companionLayout"

        /** Preference keys that make up [PetOptions]. */
        val WATCHED_KEYS: Set<String> = setOf(
            KEY_SIZE, KEY_WANDER, KEY_SPEECH, KEY_PHRASES,
            KEY_SPEECH_MIN, KEY_SPEECH_MAX, KEY_SPEECH_SECONDS,
            KEY_CLICK_SOUND, KEY_CLICK_VOLUME, KEY_CLICK_URI, KEY_COMPANIONS,
            KEY_COLLISION, KEY_COLLISION_RESTITUTION,
        )
    }
}
