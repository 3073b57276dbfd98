/*
 * Compose UI tests for MainActivity that operate its controls and check what PetPreferences then
 * holds. Controls are found by their string-resource text or content description. toggle targets
 * switches, slide sets slider progress through semantics, and click picks buttons outside any
 * dialog. The permission and service tests check the intents the activity starts through
 * Robolectric shadows. preferences is seeded when the test object is built, before the rule
 * launches the activity.
 */
package io.github.elsania.mobile

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Seeded with a sound URI so that the clear-sound button has something to clear; the test
     * later expects null.
     */
    private val preferences = PetPreferences(app).apply { save(PetOptions(clickSoundUri = "content://sound")) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = app.getString(id)

    /**
     * isToggleable selects the switch rather than a plain label with the same text.
     */
    private fun toggle(id: Int) = compose.onNode(hasText(text(id)) and isToggleable()).performScrollTo().performClick()

    /**
     * The value is in the slider's own units, for example 1.2 for size or 30 for seconds.
     */
    private fun slide(id: Int, value: Float) = compose.onNode(hasContentDescription(text(id))).performScrollTo()
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * Excluding dialog nodes tells the screen's Reset button apart from the dialog's Reset button
     * with the same text.
     */
    private fun click(id: Int) = compose.onNode(hasText(text(id)) and !hasAnyAncestor(isDialog())).performScrollTo().performClick()

    @Test
    fun everySectionSavesItsOptions() {
        slide(R.string.pet_size, 1.2f)
        toggle(R.string.wander)
        // Assumes a single text field. The saved phrases come back split at the newline.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("hello\nworld")
        click(R.string.speech_save)
        assertEquals(listOf("hello", "world"), preferences.options().phrases)
        click(R.string.speech_clear)
        assertEquals(emptyList<String>(), preferences.options().phrases)
        slide(R.string.speech_interval_min, 30f)
        click(R.string.click_sound_clear)
        assertEquals(null, preferences.options().clickSoundUri)
        toggle(R.string.click_sound)
        toggle(R.string.companions)
        slide(R.string.collision_restitution, 0.5f)
        toggle(R.string.collision)
        // Fields not listed must be at their PetOptions defaults, so the cleared phrases and sound
        // URI must equal the defaults.
        val expected = PetOptions(
            size = 1.2f, wander = false, speechMinSeconds = 30f, clickSound = false, companions = false,
            collision = false, collisionRestitution = 0.5f,
        )
        assertEquals(expected, preferences.options())
    }

    @Test
    fun resetAsksFirst() {
        preferences.save(PetOptions(size = 1.4f))
        click(R.string.reset)
        // Cancelling leaves the stored size at 1.4.
        compose.onNode(hasText(text(R.string.cancel)) and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1.4f, preferences.options().size)
        click(R.string.reset)
        // The dialog's own Reset button, picked out by its dialog ancestor.
        compose.onNode(hasText(text(R.string.reset)) and hasAnyAncestor(isDialog())).performClick()
        assertEquals(PetOptions(), preferences.options())
        // The screen refreshes as well and shows a 100% label after reset.
        compose.onNodeWithText("100%").assertExists()
    }

    @Test
    fun startWithoutPermissionExplainsAndOpensTheGrantScreen() {
        ShadowSettings.setCanDrawOverlays(false)
        click(R.string.start)
        compose.onNodeWithText(text(R.string.permission_required)).assertExists()
        click(R.string.grant_overlay)
        // The shadow records the started activity instead of opening it.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The package: URI points the grant screen at this app.
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun startRunsTheServiceAndPauseShowsPaused() {
        // Same setup as OverlayTest, so the overlay's frame loop does not stall the looper.
        ShadowSettings.setCanDrawOverlays(true)
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        click(R.string.start)
        // Robolectric only records the start intent; the test builds the service from it.
        val started = shadowOf(app).nextStartedService
        assertEquals(PetOverlayService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(PetOverlayService::class.java, started).create().startCommand(0, 1)
        compose.onNodeWithText(text(R.string.running)).assertExists()
        click(R.string.pause)
        // The Pause button sends another service intent, which goes to the same controller; the
        // status text then reads paused.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        compose.onNodeWithText(text(R.string.paused)).assertExists()
        // There is no @After here, so the service is destroyed inline.
        service.destroy()
    }
}
