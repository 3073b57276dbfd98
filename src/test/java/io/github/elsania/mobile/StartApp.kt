/*
 * Launches MainActivity from its launcher intent, grants overlay permission and presses Start. It
 * then builds PetOverlayService from the recorded intent and runs about three seconds of clock.
 * Next it taps the pet at its centre and prints the runtime state. It ends by saving PNGs of the
 * settings window and the pet view. Native graphics mode is set so that view.draw produces real
 * pixels.
 */
package io.github.elsania.mobile

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The README's start command, not part of the test run: the app in its host, Robolectric, used as
 * a person would use it. Screenshots go to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The bitmap is sized to the view, so the view must already be laid out; Bitmap.createBitmap
     * rejects a zero width or height.
     */
    private fun save(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates the folder when it is
        // missing.
        val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }

    @Test
    fun start() {
        // !! fails at once if the app declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            // The user grants "display over other apps" in the system screen, then presses Start.
            ShadowSettings.setCanDrawOverlays(true)
            // Robolectric decodes no audio: this lets the bundled click sounds prepare.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(40, 0) }
            compose.onNodeWithText(app.getString(R.string.start)).performClick()
            // From here frames come as the clock advances, so the overlay's endless frame loop
            // never stalls the looper.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            // nextStartedService is the intent the Start button sent; Robolectric does not run the
            // service by itself.
            val service = Robolectric.buildService(PetOverlayService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            // 180 steps of 16 ms give 2,880 ms of clock, with 2 ms of wall time per step for
            // background work.
            repeat(180) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(2) }
            val pet = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
                .views.filterIsInstance<PetView>().first()
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // ACTION_DOWN is 0 and ACTION_UP is 1, so the down lands at time and the up 40 ms
                // later, both at the view's centre.
                val event = MotionEvent.obtain(time, time + 40L * action, action, pet.width / 2f, pet.height / 2f, 0)
                pet.dispatchTouchEvent(event)
                event.recycle()
            }
            // About 320 ms of clock lets the tap's effects run before anything is captured.
            repeat(20) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
            println("state: ${PetRuntime.state.value} lastPhrase=${PetRuntime.lastPhrase} audioPlays=${PetRuntime.audioPlays}")
            // Compose must be idle before the decor view is drawn.
            compose.waitForIdle()
            scenario.onActivity { save(it.window.decorView, "settings") }
            save(pet, "pet")
            // Runs inside use, so the service is gone before the scenario closes.
            service.destroy()
        }
    }
}
