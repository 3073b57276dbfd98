/*
 * Robolectric tests that drive PetOverlayService through start, touch, pause, restart and destroy,
 * and check the result through windows added to the shadow WindowManager. Each test starts the
 * service with start() and then advances the main looper with run(). Because grant() pauses the
 * Choreographer, each 16 ms step of run() delivers frames. Touches are built here as MotionEvents
 * and dispatched straight to the pet views. Results are read from PetRuntime.state, from the
 * service's private overlay field and its per-pet engines, and from PetPreferences on the same
 * application context. grant() must run before start(), and stop() destroys any service that is
 * still held.
 */
package io.github.elsania.mobile

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Shared by the preferences, the window lookup and the string lookups, so all of them see the
     * same storage and WindowManager as the service.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Saving through this before start() sets the options the pet starts with, and saving after
     * start() reaches the running service, as the wander and reset tests show.
     */
    private val preferences = PetPreferences(app)
    /**
     * Null until start(). Tests that destroy the service themselves set it back to null so stop()
     * does not destroy it a second time.
     */
    private var service: ServiceController<PetOverlayService>? = null

    @Before
    fun grant() {
        // Every test here has overlay permission; SettingsScreenTest covers the denied case.
        ShadowSettings.setCanDrawOverlays(true)
        // Frames come as the clock advances, so the endless frame loop never stalls idle().
        ShadowChoreographer.setPaused(true)
        // The 16 ms delay matches the 16 ms steps in run(), so each step delivers about one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Lets the bundled click sounds prepare through MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(40, 0) }
    }

    @After
    fun stop() { service?.destroy() }

    private fun start() {
        // Start id 1 marks the first start; command() reuses this controller with start id 2.
        service = Robolectric.buildService(PetOverlayService::class.java).create().startCommand(0, 1)
    }

    /**
     * Sends the intent to the running instance rather than building a new service. service!!
     * throws if start() has not run.
     */
    private fun command(action: String) { service!!.withIntent(Intent(action)).startCommand(0, 2) }

    /**
     * Read through reflection on each access, so after a restart it returns the new service's
     * overlay.
     */
    private val overlay get() = PetOverlayService::class.java.getDeclaredField("overlay")
        .apply { isAccessible = true }.get(service!!.get()) as PetOverlay

    /**
     * Holds every view currently added through the app's WindowManager, including pet windows and
     * speech-bubble TextViews.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    private fun petViews() = windows().filterIsInstance<PetView>()

    /**
     * Id 0 is the main pet; companions use other ids. first throws if no pet has the id.
     */
    private fun engine(id: Int = 0) = overlay.pets.first { it.id == id }.engine

    /** Runs the main looper for [ms] of clock time, giving the frame decoder real time too. */
    private fun run(ms: Long) = repeat((ms / 16).toInt()) {
        // ms / 16 truncates, so run(100) advances 6 steps, which is 96 ms, and run(1_000) advances
        // 62 steps.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // One millisecond of wall time per step, so run(1_000) sleeps about 62 ms in total.
        Thread.sleep(1)
    }

    /**
     * downTime and eventTime are both set to time. Callers space the times to shape the gesture,
     * for example 10 ms between move steps.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, time: Long) {
        val event = MotionEvent.obtain(time, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        // The event goes back to the pool once dispatch returns.
        event.recycle()
    }

    /** The bitmap the view currently shows. */
    private fun PetView.shown(): Any? = PetView::class.java.getDeclaredField("display")
        .apply { isAccessible = true }.get(this).let { (it as DisplayState<*>).frame?.bitmap }

    @Test
    fun petAppearsAndAnimates() {
        start()
        // One second of clock lets the first frames arrive and the window lay out before its width
        // is read.
        run(1_000)
        val view = petViews().single()
        assertTrue(view.width > 0)
        val seen = HashSet<Any?>()
        // Takes 12 samples, 250 ms apart, over three seconds. The test passes only if no sample is
        // null and at least two distinct bitmaps were seen.
        repeat(12) { run(250); seen += view.shown() }
        assertTrue(null !in seen && seen.size > 1)
        assertTrue(PetRuntime.state.value.running)
    }

    @Test
    fun tapClicksSpeaksAndSounds() {
        start()
        run(300)
        // The play counter is not reset between tests, so the test compares against a baseline.
        val plays = PetRuntime.audioPlays.get()
        val view = petViews().single()
        // DOWN and UP are 50 ms apart at the same point, which is a short tap.
        val now = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, 50f, 50f, now)
        touch(view, MotionEvent.ACTION_UP, 50f, 50f, now + 50)
        assertEquals(PetMode.CLICK, engine().mode)
        // single() also requires that exactly one bubble window exists.
        val bubble = windows().filterIsInstance<TextView>().single()
        assertTrue(bubble.text.toString() in AssetCatalog.load(app.assets).phrases)
        // Press and release each play their own bundled sound.
        assertEquals(plays + 2, PetRuntime.audioPlays.get())
        // The bubble must be gone within four seconds of clock.
        run(4_000)
        assertTrue(windows().none { it is TextView })
    }

    @Test
    fun dragAndFastReleaseThrowsThenLands() {
        // With wander off, only the throw moves the pet.
        preferences.save(PetOptions(wander = false))
        start()
        run(300)
        val view = petViews().single()
        var time = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, 80f, 100f, time)
        // There are five moves of +30 x and −30 y, 10 ms apart. They run from (110, 70) to (230,
        // −50) at 50 ms, and the release comes at the same point at 60 ms.
        for (step in 1..5) touch(view, MotionEvent.ACTION_MOVE, 80f + step * 30, 100f - step * 30, time + step * 10L)
        touch(view, MotionEvent.ACTION_UP, 230f, -50f, time + 60)
        assertEquals(PetMode.THROWN, engine().mode)
        run(8_000)
        assertEquals(PetMode.IDLE, engine().mode)
        // Captured before destroy so it can be compared with what the service saves on shutdown.
        val landed = engine().normalizedX to engine().normalizedY
        service!!.destroy()
        service = null
        assertEquals(landed.first, preferences.position().first, 1e-6)
        // After landing, the saved vertical position is exactly 1.0, while the horizontal one
        // matches wherever the pet stopped.
        assertEquals(1.0, preferences.position().second, 1e-6)
    }

    @Test
    fun longPressMenuSpawnsCompanionThatComesBackAndExits() {
        start()
        run(300)
        // There is only a DOWN and no UP; holding it for 700 ms opens the long-press menu.
        touch(petViews().single(), MotionEvent.ACTION_DOWN, 50f, 50f, SystemClock.uptimeMillis())
        run(700)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(app.getString(R.string.spawn_companion), menu.menu.getItem(0).title)
        // Calls the listener through the shadow, as a click on the first item would.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        assertEquals(2, petViews().size)
        assertEquals(1, PetRuntime.state.value.companions)
        // Destroying while a companion exists; the next start() must bring it back from the saved
        // layout.
        service!!.destroy()
        assertTrue(petViews().isEmpty())
        start()
        run(300)
        val companion = petViews().single { it.petId != 0 }
        touch(companion, MotionEvent.ACTION_DOWN, 20f, 20f, SystemClock.uptimeMillis())
        run(700)
        val second = ShadowPopupMenu.getLatestPopupMenu()
        // The exit item is looked up by title rather than by position.
        val exit = (0 until second.menu.size()).map(second.menu::getItem).single { it.title == app.getString(R.string.exit_companion) }
        shadowOf(second).onMenuItemClickListener.onMenuItemClick(exit)
        assertEquals(listOf(0), petViews().map { it.petId })
        // After the exit, the saved layout is empty, so a later restart would show only the main
        // pet.
        assertTrue(preferences.companionLayout().isEmpty())
    }

    @Test
    fun overlappingPetsArePushedApart() {
        // Wander is off so that only the push-apart logic moves the pets.
        preferences.save(PetOptions(wander = false))
        start()
        run(100)
        assertTrue(overlay.spawnCompanion())
        val body = AssetCatalog.load(app.assets).body
        // The centre is the engine position plus half the body, times the pet's scale. For
        // example, x 10 with body width 100 at scale 1.0 gives 60.
        fun centre(id: Int, scale: Double) =
            (engine(id).x + body.width / 2) * scale to (engine(id).y + body.height / 2) * scale
        fun distance(): Double {
            val (a, b) = centre(0, 1.0) to centre(1, CompanionCodec.COMPANION_SCALE)
            return kotlin.math.hypot(a.first - b.first, a.second - b.second)
        }
        val before = distance()
        run(1_000)
        // The centres must move more than 5 apart within one second of clock.
        assertTrue(distance() > before + 5)
    }

    @Test
    fun wanderOffStopsAWalkingPet() {
        start()
        var walked = false
        // Polls in 96 ms steps for up to 300 tries and stops once the pet is seen in MOVE.
        repeat(300) { if (!walked) { run(100); walked = engine().mode == PetMode.MOVE } }
        assertTrue(walked)
        // Saved while the service runs; copy keeps every other stored option.
        preferences.save(preferences.options().copy(wander = false))
        run(100)
        assertFalse(ModuleIds.WANDER in PetRuntime.state.value.modules)
        // Over the next ten checks, about a second of clock in total, the pet must never return to
        // MOVE.
        repeat(100) { run(100); assertNotEquals(PetMode.MOVE, engine().mode) }
    }

    @Test
    fun resetBringsTheRunningPetBackToDefaults() {
        preferences.save(PetOptions(size = 1.5f, wander = false, speech = false))
        start()
        run(300)
        val view = petViews().single()
        val catalog = AssetCatalog.load(app.assets)
        // The expected window width from WindowGeometry.placement, using the catalog's body and
        // unionCrop at the given scale.
        fun width(scale: Double) = WindowGeometry.placement(0.0, 0.0, catalog.body, catalog.unionCrop, scale, 0, 0).width
        assertEquals(width(1.5), (view.layoutParams as WindowManager.LayoutParams).width)
        // Reset is done while running, and the overlay must pick up the defaults within 100 ms.
        preferences.reset()
        run(100)
        assertEquals(PetOptions(), overlay.options)
        assertEquals(width(1.0), (view.layoutParams as WindowManager.LayoutParams).width)
        // After reset, the default options turn wandering back on, so the wander module is active
        // again.
        assertTrue(ModuleIds.WANDER in PetRuntime.state.value.modules)
    }

    @Test
    fun pauseFreezesAndResumeThaws() {
        preferences.save(PetOptions(speech = false))
        start()
        run(300)
        command(PetOverlayService.ACTION_PAUSE)
        assertTrue(PetRuntime.state.value.paused && engine().paused)
        // Each sample records clip, frame and x after 96 ms, about two seconds over 20 samples. A
        // set of size 1 means nothing changed.
        fun frames() = (1..20).map { run(100); Triple(engine().clip, engine().frameIndex, engine().x) }.toSet()
        assertEquals(1, frames().size)
        command(PetOverlayService.ACTION_RESUME)
        assertFalse(PetRuntime.state.value.paused || engine().paused)
        // After resume, at least two distinct samples must appear.
        assertTrue(frames().size > 1)
    }

    @Test
    fun brokenManifestOrFramesSetTheError() {
        val manifest = app.assets.open("pet/manifest.json").bufferedReader().readText()
        // The first pass gives text that is not valid JSON. The second gives the bundled manifest
        // unchanged through assetsWith. Both must end in the same error.
        for (text in listOf("{ broken", manifest)) {
            // Builds PetOverlay directly, without the service, through a context that overrides
            // only getAssets.
            PetOverlay(object : ContextWrapper(app) { override fun getAssets() = assetsWith(text) }).start()
            run(1_000)
            // The whole state must equal one that has only the error set.
            assertEquals(RuntimeState(error = app.getString(R.string.assets_failed)), PetRuntime.state.value)
            // Neither failure may leave any window added.
            assertTrue(windows().isEmpty())
        }
    }

    @Test
    fun dumpPrintsDiagnostics() {
        start()
        run(300)
        // dump is called with null descriptor and arguments, and writes into a StringWriter.
        val text = StringWriter().also { service!!.get().dump(null, PrintWriter(it), null) }.toString()
        // No touch was made, so lastGesture must read none.
        for (part in listOf("collisionHits=", "spoken=", "decoded=", "lastGesture=none", "windowOps=", "staleFrames=")) {
            // Passing part as the message names any missing key.
            assertTrue(part, part in text)
        }
    }
}
