package io.github.elsania.mobile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import android.widget.TextView
import io.github.elsania.mobile.modules.ClickSoundModule
import io.github.elsania.mobile.modules.CollisionModule
import io.github.elsania.mobile.modules.CompanionModule
import io.github.elsania.mobile.modules.ModuleFactory
import io.github.elsania.mobile.modules.ModuleHost
import io.github.elsania.mobile.modules.ModuleRegistry
import io.github.elsania.mobile.modules.PetEvent
import io.github.elsania.mobile.modules.SpeechModule
import io.github.elsania.mobile.modules.WanderModule
import java.io.PrintWriter

/**
 * The overlay runtime: one window per pet, each holding its [PetView], driven by a Choreographer
 * frame loop, with the modules hosted in one [ModuleRegistry]. Runs on the main thread.
 *
 * [failed] runs once the overlay has stopped itself because its assets are unusable.
 */
class PetOverlay(override val context: Context, private val failed: () -> Unit = {}) : ModuleHost, PetView.Listener {
    /** One pet's window, view, frame cursor and speech bubble. */
    private inner class PetWindow(val pet: PetHandle) {
        val view = PetView(context, pet.id, pet.engine, this@PetOverlay)
        val cursor = loader!!.cursor(pet.id)
        val params = layoutParams()
        var placement: WindowPlacement? = null
        var bubble: TextView? = null
        val hideBubble = Runnable { clearPhrase(pet) }
    }

    private val windows = context.getSystemService(WindowManager::class.java)!!
    private val preferences = PetPreferences(context)
    private val handler = Handler(Looper.getMainLooper())
    private val pool = LinkedHashMap<Int, PetWindow>()
    private var catalog: AssetCatalog? = null
    private var loader: FrameLoader? = null
    private var registry: ModuleRegistry? = null
    private var running = false
    private var paused = false
    private var lastFrameNanos = 0L

    override var options: PetOptions = preferences.options()
        private set

    // Kept in a field: SharedPreferences holds its listeners weakly. A null key is a reset (clear()).
    private val watcher = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key in PetPreferences.WATCHED_KEYS) reload()
    }

    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            val dt = if (lastFrameNanos == 0L) 0.0 else (frameTimeNanos - lastFrameNanos) / 1e9
            lastFrameNanos = frameTimeNanos
            tick(dt)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** Loads the assets and options, creates the loader, modules and pets, and starts the frame loop. */
    fun start() {
        val loaded = try {
            AssetCatalog.load(context.assets)
        } catch (error: Exception) {
            // Missing (IOException), malformed (JSONException) or rejected (IllegalArgumentException).
            Log.e(TAG, "Asset manifest unusable", error)
            return fail()
        }
        catalog = loaded
        loader = FrameLoader(context.assets, { pool.values.forEach(::show) }, { error ->
            Log.e(TAG, "Frames keep failing to decode", error)
            fail()
        }).also { it.warm(loaded.clips, 1) }
        registry = ModuleRegistry(this, listOf(
            ModuleFactory(ModuleIds.WANDER) { WanderModule() },
            ModuleFactory(ModuleIds.SPEECH) { SpeechModule() },
            ModuleFactory(ModuleIds.CLICK_SOUND) { ClickSoundModule() },
            ModuleFactory(ModuleIds.COMPANION) { CompanionModule() },
            ModuleFactory(ModuleIds.COLLISION) { CollisionModule() },
        )).also { it.apply() }
        running = true
        val (x, y) = preferences.position()
        addPet(0) { restorePosition(x, y) }
        if (options.companions) {
            preferences.companionLayout().forEachIndexed { index, (cx, cy) -> addPet(index + 1) { restorePosition(cx, cy) } }
        }
        preferences.subscribe(watcher)
        Choreographer.getInstance().postFrameCallback(frame)
        publish()
    }

    private fun fail() {
        stop()
        PetRuntime.state.value = RuntimeState(error = context.getString(R.string.assets_failed))
        failed()
    }

    /** Creates a pet with its engine and window, places it, and tells the modules it arrived. */
    private fun addPet(id: Int, position: PetEngine.() -> Unit) {
        val pet = PetHandle(id, PetEngine(catalog!!.clips).apply { wander = false; paused = this@PetOverlay.paused })
        val window = PetWindow(pet)
        pool[id] = window
        fit(window)
        pet.engine.position()
        place(window)
        attach(window.view, window.params)
        registry?.onEvent(PetEvent.Spawned(pet))
        show(window)
    }

    /** Adds an overlay window, keeping PetRuntime's window counters. */
    private fun attach(view: View, params: WindowManager.LayoutParams) {
        windows.addView(view, params)
        PetRuntime.windowCount.incrementAndGet()
        PetRuntime.windowOps.incrementAndGet()
    }

    /** Removes an overlay window, keeping PetRuntime's window counters. */
    private fun detach(view: View) {
        windows.removeView(view)
        PetRuntime.windowCount.decrementAndGet()
        PetRuntime.windowOps.incrementAndGet()
    }

    /** Scales the view and keeps the body on the screen at the pet's scale. */
    private fun fit(window: PetWindow) {
        val scale = scaleRatio(window.pet)
        val screen = context.resources.displayMetrics
        window.view.configure(catalog!!.unionCrop, scale)
        window.pet.engine.resize(screen.widthPixels / scale - bodyBox.width, screen.heightPixels / scale - bodyBox.height)
    }

    private fun layoutParams() = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /** Moves and sizes the window to the engine's body position; true when it changed. */
    private fun place(window: PetWindow): Boolean {
        val engine = window.pet.engine
        val next = WindowGeometry.placement(engine.x, engine.y, bodyBox, catalog!!.unionCrop, scaleRatio(window.pet), 0, 0)
        if (next == window.placement) return false
        window.placement = next
        window.params.x = next.x
        window.params.y = next.y
        window.params.width = next.width
        window.params.height = next.height
        window.bubble?.let { windows.updateViewLayout(it, bubbleParams(window)) }
        return true
    }

    private fun tick(dt: Double) {
        val modules = registry ?: return
        for (pet in pets) {
            pet.engine.advance(dt)
            modules.onFrame(pet, dt)
        }
        modules.onTick(dt)
        pool.values.toList().forEach(::show)
    }

    /** Hands the view the loader's frame for its engine's clip and moves its window if needed. */
    private fun show(window: PetWindow) {
        val engine = window.pet.engine
        val decoded = window.cursor.request(engine.clip, engine.frameIndex)
        if (decoded == null) PetRuntime.staleFrames.incrementAndGet()
        window.view.present(decoded, engine.clip.crop, engine.facingRight)
        if (place(window)) {
            windows.updateViewLayout(window.view, window.params)
            PetRuntime.windowOps.incrementAndGet()
        }
    }

    private fun reload() {
        if (!running) return
        options = preferences.options()
        registry?.apply()
        pool.values.forEach { fit(it); show(it) }
        publish()
    }

    /** Freezes every pet. */
    fun pause() = setPaused(true)

    /** Thaws every pet. */
    fun resume() = setPaused(false)

    private fun setPaused(value: Boolean) {
        if (!running) return
        paused = value
        pets.forEach { it.engine.paused = value }
        publish()
    }

    /** Removes every window and bubble, saves the layout, and releases the modules and the loader. */
    fun stop() {
        if (running) save()
        running = false
        Choreographer.getInstance().removeFrameCallback(frame)
        preferences.unsubscribe(watcher)
        for (window in pool.values.toList()) removeWindow(window)
        // The pets are gone first, so modules shutting down find none to exit or silence.
        registry?.shutdown()
        registry = null
        loader?.close()
        loader = null
        PetRuntime.state.value = RuntimeState()
    }

    private fun removeWindow(window: PetWindow) {
        clearPhrase(window.pet)
        window.cursor.close()
        pool.remove(window.pet.id)
        detach(window.view)
    }

    private fun save() {
        pool[0]?.pet?.engine?.let { preferences.savePosition(it.normalizedX, it.normalizedY) }
        preferences.saveCompanionLayout(pets.filter { it.isCompanion }.map { it.engine.normalizedX to it.engine.normalizedY })
    }

    private fun publish() {
        PetRuntime.state.value = RuntimeState(
            running = running,
            paused = paused,
            companions = companionCount(),
            modules = registry?.activeIds()?.toList().orEmpty(),
        )
    }

    /** Module diagnostics, loader counters and each pet's last gesture. */
    fun dump(writer: PrintWriter) {
        writer.println("modules: ${registry?.diagnostics().orEmpty()}")
        loader?.let {
            writer.println("frames: cached=${it.cachedFrames()} bytes=${it.cachedBytes()} decoded=${it.decoded} " +
                "reused=${it.reused} hits=${it.cacheHits} misses=${it.cacheMisses}")
        }
        pool.values.forEach { writer.println("pet ${it.pet.id}: lastGesture=${it.view.lastGesture}") }
    }

    // --- PetView.Listener ---

    override fun onPressed(petId: Int) { pool[petId]?.let { registry?.onEvent(PetEvent.Pressed(it.pet)) } }

    override fun onReleased(petId: Int) = save()

    override fun onClicked(petId: Int) { pool[petId]?.let { registry?.onEvent(PetEvent.Clicked(it.pet)) } }

    override fun onChanged(petId: Int) { pool[petId]?.let(::show) }

    override fun onMenu(petId: Int) {
        val window = pool[petId] ?: return
        val items = registry?.menuItems(window.pet).orEmpty()
        if (items.isEmpty()) return
        PopupMenu(context, window.view).apply {
            items.forEachIndexed { index, item -> menu.add(0, index, index, item.labelRes) }
            setOnMenuItemClickListener { items[it.itemId].action(); true }
            show()
        }
    }

    // --- ModuleHost ---

    override val pets: List<PetHandle> get() = pool.values.map { it.pet }

    override val bodyBox: SourceBox get() = catalog!!.body

    override val builtinPhrases: List<String> get() = catalog?.phrases.orEmpty()

    override fun effectivePhrases(): List<String> = PhraseBook.resolve(options.phrases, builtinPhrases)

    override fun now(): Long = SystemClock.uptimeMillis()

    override fun scaleRatio(pet: PetHandle): Double =
        options.size * if (pet.isCompanion) CompanionCodec.COMPANION_SCALE else 1.0

    override fun companionCount(): Int = pets.count { it.isCompanion }

    override fun spawnCompanion(): Boolean {
        val main = pool[0]?.pet?.engine
        if (!running || main == null || companionCount() >= CompanionCodec.MAX_COMPANIONS) return false
        val offset = CompanionCodec.spawnOffset(companionCount() + 1)
        addPet(pool.keys.max() + 1) { placeAt(main.x + offset, main.y) }
        save()
        publish()
        return true
    }

    override fun exitCompanion(pet: PetHandle): Boolean {
        val window = pool[pet.id]
        if (!pet.isCompanion || window == null) return false
        removeWindow(window)
        registry?.onEvent(PetEvent.Exited(pet))
        save()
        publish()
        return true
    }

    override fun squash(pet: PetHandle) { pool[pet.id]?.view?.squash() }

    override fun showPhrase(pet: PetHandle, text: String, durationMs: Long) {
        val window = pool[pet.id] ?: return
        clearPhrase(pet)
        val bubble = TextView(context).apply {
            this.text = text
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.WHITE)
            setPadding(16, 8, 16, 8)
        }
        window.bubble = bubble
        attach(bubble, bubbleParams(window))
        PetRuntime.bubbles.incrementAndGet()
        PetRuntime.lastPhrase.set(text)
        handler.postDelayed(window.hideBubble, durationMs)
    }

    /** Just above the pet's window, at its left edge. */
    private fun bubbleParams(window: PetWindow) = layoutParams().apply {
        x = window.params.x
        y = window.params.y - BUBBLE_HEIGHT
    }

    override fun clearPhrase(pet: PetHandle) {
        val window = pool[pet.id] ?: return
        val bubble = window.bubble ?: return
        handler.removeCallbacks(window.hideBubble)
        window.bubble = null
        detach(bubble)
    }

    private companion object {
        const val TAG = "PetOverlay"
        const val BUBBLE_HEIGHT = 64
    }
}
