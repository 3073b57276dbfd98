package io.github.elsania.mobile

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Keeps already-decoded frames around within a byte budget.
 *
 * A view never waits in `onDraw` for a missing frame. It asks the cache for
 * its current frame, gets `null`, and simply keeps the previous frame on
 * screen. This loader fills that cache in the background with the frames
 * the visible pets are likely to need soon.
 *
 * Thread model:
 *   - Worker threads decode frames into the cache.
 *   - Views draw from the cache on the UI thread.
 *   - `cachedFrames()` can be read from any thread.
 */
class FrameLoader(
    private val assets: AssetManager,
    private val ready: () -> Unit,
    private val failed: (Exception) -> Unit,
    private val budgetBytes: Long = DEFAULT_BUDGET_BYTES,
    private val lookahead: Int = DEFAULT_LOOKAHEAD,
    threads: Int = 1,
) : AutoCloseable {

    companion object {
        /** Default byte budget for cached frames (24 MiB). */
        const val DEFAULT_BUDGET_BYTES: Long = 24L * 1024L * 1024L
        /**
         * A lookahead of 4 plans the current frame plus the next 4, so each cursor asks for up to
         * 5 frames.
         */
        const val DEFAULT_LOOKAHEAD: Int = 4

        /** Keep at most this many reusable bitmaps. */
        private const val POOL_LIMIT = 3

        /** Bitmaps remembered per cursor; these are never recycled into the pool. */
        private const val KEEP_RECENT = 2

        /** A worker re-checks shared cursors this often — a safety net, not a poll loop. */
        private const val IDLE_WAIT_MS = 200L
    }

    /**
     * @property bitmap the shared cached bitmap. Do not mutate it — two
     *   cursors on the same clip hand out the exact same instance.
     * @property revision changes whenever [bitmap] changes, so the view
     *   can tell when it needs to redraw.
     */
    class DecodedFrame internal constructor(
        val bitmap: Bitmap,
        val revision: Long,
    )

    /** Per-view read handle; one view = one cursor. */
    inner class Cursor internal constructor(private val consumerId: Int) {
        /**
         * "Here is where that view is playing." May return null if there is
         * no decoded frame yet; the loader will quietly work on it while
         * the view keeps showing the previous frame.
         */
        fun request(clip: ClipSpec, index: Int): DecodedFrame? = requestFor(consumerId, clip, index)

        /** Forgets this view's wanted frame and the bitmaps retained for it. */
        fun close() = detach(consumerId)
    }

    /**
     * This one lock guards every collection below, plus closed and revision.
     */
    private val lock = ReentrantLock()
    private val workReady = lock.newCondition()
    /**
     * ready and failed are always invoked through this main-looper handler.
     */
    private val handler = Handler(Looper.getMainLooper())

    // These collections are touched only while [lock] is held. Bitmaps a
    // cursor recently received are never pool candidates, so a decode never
    // overwrites a buffer that may still be on screen.
    private val frames = HashMap<String, Entry>()
    private val budget = FrameBudget(budgetBytes)
    private val wanted = HashMap<Int, CursorState>()
    private val recent = HashMap<Int, ArrayDeque<Bitmap>>()
    private val inFlight = HashSet<String>()
    private val pool = ArrayDeque<Bitmap>()
    private val warmQueue = ArrayDeque<FrameRequest>()

    private val executor = Executors.newFixedThreadPool(threads) { Thread(it, "pet-frame-decoder") }
    private val notifyPending = AtomicBoolean(false)
    private var revision = 0L
    private var closed = false
    private val failures = AtomicInteger()

    // Diagnostic counters.
    val decoded = AtomicLong()
    val reused = AtomicLong()
    val cacheHits = AtomicLong()
    val cacheMisses = AtomicLong()

    init {
        repeat(threads.coerceAtLeast(1)) { executor.execute(::decodeLoop) }
    }

    fun cursor(consumerId: Int): Cursor = Cursor(consumerId)

    /**
     * Schedules each clip's first [framesPerClip] frames for a low-priority
     * background decode. Each view still prioritizes its actual animation
     * position; this warms cold clips only when no requested frame is
     * currently waiting, and the byte budget can evict the warmed frame
     * later if memory is needed elsewhere.
     */
    fun warm(clips: Collection<ClipSpec>, framesPerClip: Int) {
        lock.withLock {
            if (closed || framesPerClip <= 0) return
            for (spec in clips) {
                // Short clips are queued in full. With framesPerClip 4, a 2-frame clip queues
                // indices 0 and 1.
                val firstFrames = minOf(framesPerClip, spec.frames)
                for (index in 0 until firstFrames) {
                    warmQueue.addLast(FrameRequest(frameKey(spec, index), spec, index))
                }
            }
            workReady.signalAll()
        }
    }

    /** Number of cached frames. Takes the lock, so never from onDraw. */
    fun cachedFrames(): Int = lock.withLock { frames.size }

    /** Bytes currently held by cached frames. */
    fun cachedBytes(): Long = lock.withLock { budget.bytes }

    // After this, request()/cursors are inert and a decode that finishes
    // late is dropped. Workers are interrupted and stop.
    override fun close() {
        lock.withLock {
            // Setting closed under the lock makes every later publish and request see it.
            closed = true
            wanted.clear()
            recent.clear()
            frames.clear()
            pool.clear()
            inFlight.clear()
            warmQueue.clear()
            workReady.signalAll()
        }
        // This removes any ready or failed posts still queued. Callbacks that run anyway still
        // check isClosed().
        handler.removeCallbacksAndMessages(null)
        // shutdownNow interrupts the workers. An interrupted await ends decodeLoop with
        // InterruptedException.
        executor.shutdownNow()
    }

    private fun requestFor(consumerId: Int, spec: ClipSpec, requestedIndex: Int): DecodedFrame? {
        // A zero-frame clip returns before locking, so this view's earlier wanted position stays
        // recorded.
        if (spec.frames <= 0) return null
        // An out-of-range index is clamped. In a 10-frame clip, 12 becomes 9 and -1 becomes 0.
        val index = requestedIndex.coerceIn(0, spec.frames - 1)
        return lock.withLock {
            if (closed) return null
            // The position is recorded even on a hit, so lookahead follows the view and the wanted
            // frame stays safe from eviction.
            wanted[consumerId] = CursorState(spec, index)
            workReady.signalAll()
            val key = frameKey(spec, index)
            frames[key]?.let { entry ->
                cacheHits.incrementAndGet()
                budget.markUsed(key)
                // On a hit, the bitmap is recorded against this cursor so releaseToPoolLocked will
                // not pool it while it may be on screen.
                rememberLocked(consumerId, entry.bitmap)
                DecodedFrame(entry.bitmap, entry.revision)
            } ?: run {
                cacheMisses.incrementAndGet()
                null
            }
        }
    }

    // Remembers the last bitmaps handed to a view so they are never recycled
    // while still on screen. A view releases its oldest one when it draws another.
    private fun rememberLocked(consumerId: Int, bitmap: Bitmap) {
        val kept = recent.getOrPut(consumerId, ::ArrayDeque)
        // This compares by identity. Requesting the same frame on every draw does not push the
        // previous bitmap out.
        if (kept.none { it === bitmap }) kept.addLast(bitmap)
        while (kept.size > KEEP_RECENT) kept.removeFirst()
    }

    private fun detach(consumerId: Int) {
        lock.withLock {
            wanted.remove(consumerId)
            recent.remove(consumerId)
        }
    }

    private fun decodeLoop() {
        while (true) {
            // Lookahead frames are served before any warming. Multiple
            // decoders coordinate through `inFlight`.
            val request = nextRequest() ?: run { if (!awaitWork()) return; continue }
            decode(request)
        }
    }

    private fun nextRequest(): FrameRequest? = lock.withLock {
        if (closed) return null
        val request = LookaheadPlanner.pending(wanted.values.toList(), lookahead) { key ->
            key in frames || key in inFlight
        }.firstOrNull() ?: takeWarmLocked() ?: return null
        // The key is marked in flight under the same lock that chose it, so a second worker cannot
        // pick the same frame.
        inFlight += request.key
        request
    }

    /** Drop already-satisfied warm work, then return the next one. */
    private fun takeWarmLocked(): FrameRequest? {
        while (warmQueue.isNotEmpty()) {
            val request = warmQueue.removeFirst()
            // Entries already cached or in flight are discarded rather than requeued.
            if (request.key !in frames && request.key !in inFlight) return request
        }
        return null
    }

    /** Call only while holding [lock]; it mirrors nextRequest(), but never issues a request. */
    private fun hasWorkLocked(): Boolean {
        // This must use the same availability test as nextRequest(). If they disagree, a worker
        // either spins or sleeps while work is waiting.
        if (warmQueue.any { it.key !in frames && it.key !in inFlight }) return true
        return LookaheadPlanner.pending(wanted.values.toList(), lookahead) { key ->
            key in frames || key in inFlight
        }.isNotEmpty()
    }

    // Acquire/release on [lock] makes the check (is there work?) and the
    // sleep atomic with a signal on [workReady]: no lost wakeups. The 200 ms
    // ceiling is a backstop, not normal timing.
    private fun awaitWork(): Boolean = lock.withLock {
        if (closed) return false
        if (hasWorkLocked()) return true
        // This returns on a signal, on timeout or on a spurious wakeup. The caller re-checks
        // through nextRequest().
        workReady.await(IDLE_WAIT_MS, TimeUnit.MILLISECONDS)
        !closed
    }

    private fun decode(request: FrameRequest) {
        val decodedFrame = try {
            decodeFrame(request)
        } catch (error: Exception) {
            finishFailed(request, error)
            return
        } ?: run {
            finishFailed(request, IllegalStateException("Unreadable animation frame: ${request.key}"))
            return
        }
        // One success ends the failure streak.
        failures.set(0)
        decoded.incrementAndGet()
        if (decodedFrame.reused) reused.incrementAndGet()
        publish(request, decodedFrame.bitmap)
    }

    /**
     * A failed decode is not fatal: the view simply keeps drawing the last
     * good frame. After three failures without a successful decode in
     * between, [failed] is reported on the main thread.
     */
    private fun finishFailed(request: FrameRequest, error: Exception) {
        val streak = failures.incrementAndGet()
        lock.withLock {
            // Releasing the key lets a later pass retry the same frame.
            inFlight -= request.key
            workReady.signalAll()
        }
        // The third failure in a row posts failed(), and so does every later failure until a
        // decode succeeds. Each post carries that decode's error.
        if (streak >= 3) handler.post { if (!isClosed()) failed(error) }
    }

    private fun decodeFrame(request: FrameRequest): Decoded? {
        // Holding the lock only long enough to grab a buffer is the point: a
        // slow decode must not freeze the UI thread, which is waiting to look
        // up the shared cache.
        val candidate = lock.withLock { pool.removeFirstOrNull() }
        candidate?.let { recycled ->
            decodeStream(request, recycled)?.let { return Decoded(it, reused = true) }
            // The buffer could not serve this frame; give it back to the pool
            // if there is still room and decode into a fresh bitmap instead.
            lock.withLock { if (pool.size < POOL_LIMIT) pool.addLast(recycled) }
        }
        return decodeStream(request, inBitmap = null)?.let { Decoded(it, reused = false) }
    }

    private fun decodeStream(request: FrameRequest, inBitmap: Bitmap?): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inBitmap?.let {
                this.inBitmap = it
                // A decode into inBitmap needs mutable output. A fresh decode keeps the default
                // immutable result.
                inMutable = true
            }
        }
        // use closes the asset stream even when decoding throws.
        return assets.open(request.clip.framePath(request.index)).use { input ->
            BitmapFactory.decodeStream(BufferedInputStream(input), null, options)
        }
    }

    private fun publish(request: FrameRequest, bitmap: Bitmap) {
        lock.withLock {
            inFlight -= request.key
            // inFlight is cleared before this check, so the key never stays reserved after a late
            // decode.
            if (closed) return
            revision += 1
            // A replaced entry for the same key offers its old bitmap to the pool. It gets a new
            // revision number.
            frames.put(request.key, Entry(bitmap, revision))?.let { releaseToPoolLocked(it.bitmap) }
            budget.record(request.key, bitmap.allocationByteCount.toLong())
            // The keep set holds every wanted frame plus the one just decoded, so a fresh frame is
            // never evicted in the same step that stores it.
            for (key in budget.overflow(0L, keepKeysLocked() + request.key)) {
                frames.remove(key)?.let { removed -> budget.remove(key); releaseToPoolLocked(removed.bitmap) }
            }
            workReady.signalAll()
        }
        // Not "one notify per frame": at most one ready callback is pending
        // until the main thread has run it.
        if (notifyPending.compareAndSet(false, true)) handler.post {
            // The flag is cleared before ready() runs, so a publish during the callback schedules
            // another one.
            notifyPending.set(false)
            if (!isClosed()) ready()
        }
    }

    // Frames that a view currently wants are never evicted.
    private fun keepKeysLocked(): Set<String> = wanted.values.mapTo(HashSet()) { frameKey(it.clip, it.index) }

    private fun releaseToPoolLocked(bitmap: Bitmap) {
        // Only mutable bitmaps can be decode targets, and only ones that are
        // no longer cached or recently handed to a view.
        if (!bitmap.isMutable || pool.size >= POOL_LIMIT) return
        if (frames.values.any { it.bitmap === bitmap }) return
        if (recent.values.any { kept -> kept.any { it === bitmap } }) return
        pool.addLast(bitmap)
    }

    private fun isClosed(): Boolean = lock.withLock { closed }

    private class Entry(
        val bitmap: Bitmap,
        val revision: Long,
    )

    private class Decoded(
        val bitmap: Bitmap,
        val reused: Boolean,
    )
}
