/*
 * Saves PetOptions with many fields moved off their defaults, and a two-entry companion layout,
 * through PetPreferences. It then checks that both read back equal. The options and the layout are
 * stored by separate calls.
 */
package io.github.elsania.mobile

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    @Test
    fun optionsAndCompanionLayoutRoundTrip() {
        val preferences = PetPreferences(ApplicationProvider.getApplicationContext())
        // The values include a phrase list and a content URI string, so equality shows that these
        // survive storage as well as the numbers and flags.
        val options = PetOptions(
            size = 1.3f, wander = false, speech = false, phrases = listOf("hi", "there"),
            speechMinSeconds = 10f, speechMaxSeconds = 90f, speechSeconds = 5f, clickSound = false,
            clickSoundVolume = 0.4f, clickSoundUri = "content://sound", companions = false,
            collision = false, collisionRestitution = 0.3f,
        )
        preferences.save(options)
        preferences.saveCompanionLayout(listOf(0.2 to 0.5, 0.7 to 0.8))
        assertEquals(options, preferences.options())
        assertEquals(listOf(0.2 to 0.5, 0.7 to 0.8), preferences.companionLayout())
    }
}
