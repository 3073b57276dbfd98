/*
 * Shows one pet's current frame and turns touch input into calls on a PetEngine. present stores
 * frames in DisplayState, and configure sets the shared union box and scale. onDraw places the
 * crop inside that union, optionally squashed and mirrored. ACTION_DOWN records the engine origin
 * and starts a drag and a long-press timer. Moves past the touch slop drag the engine in source
 * units, and ACTION_UP either throws with the recent velocity or counts as a click; every UP or
 * CANCEL ends in finishGesture, which recycles the tracker and resets the pointer.
 */
package io.github.elsania.mobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.LinearInterpolator
import kotlin.math.hypot

/** Draws exactly one pet's current visible frame rectangle. */
class PetView(context: Context, val petId: Int, private val engine: PetEngine, private val listener: Listener) : View(context) {

    interface Listener {
        fun onPressed(petId: Int)
        fun onReleased(petId: Int)
        fun onClicked(petId: Int)
        fun onChanged(petId: Int)
        fun onMenu(petId: Int)
    }

    private companion object {
        // Squash progress while no squash keyframe is playing.
        const val INACTIVE = -1.0
    }

    private var union = SourceBox(0.0, 0.0, 640.0, 360.0)
    var renderScale = 1.0
    private val display = DisplayState<Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val sourceRect = Rect()
    private val destinationRect = RectF()
    private var squashAnimator: ValueAnimator? = null
    /**
     * Negative means no squash is playing; onDraw applies Squash.geometry only when this is 0 or
     * more.
     */
    private var squashProgress = INACTIVE
    /**
     * INVALID_POINTER_ID outside a gesture; MOVE, UP and the long-press runnable ignore input
     * while it is negative.
     */
    private var activePointer = MotionEvent.INVALID_POINTER_ID
    private var downX = 0F
    private var downY = 0F
    private var moved = false
    private var menuOpened = false
    private var tracker: VelocityTracker? = null
    private var lastMoveTime = 0L
    /**
     * Engine position at ACTION_DOWN; each drag target is this origin plus the screen delta
     * divided by renderScale.
     */
    private var originX = 0.0
    private var originY = 0.0
    private var releaseVelocityX = 0.0F
    private var releaseVelocityY = 0.0F
    // Describes the most recent touch gesture.
    var lastGesture = "none"
        private set
    /**
     * Fires only if the finger has not passed the slop; it sets menuOpened so the later UP neither
     * clicks nor throws.
     */
    private val longPress = Runnable { if (!moved && activePointer >= 0) { menuOpened = true; engine.cancelDrag(); listener.onMenu(petId) } }

    init {
        contentDescription = context.getString(R.string.app_name)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isLongClickable = true
    }

    /**
     * Redraws only when the union or the scale actually changed and a frame is already shown.
     */
    fun configure(union: SourceBox, scale: Double) { val changed = this.union != union || renderScale != scale; this.union = union; renderScale = scale; if (changed && display.frame != null) invalidate() }
    /**
     * A null frame is passed on as a null bitmap with revision -1; invalidation depends on
     * DisplayState reporting a change.
     */
    fun present(frame: FrameLoader.DecodedFrame?, crop: SourceBox, mirrored: Boolean) { if (display.present(frame?.bitmap, frame?.revision ?: -1L, crop, mirrored)) invalidate() }

    fun squash() {
        // Listeners are stripped before cancelling, so the old animator's end callback cannot
        // reset the progress of the new one.
        cancelSquash()
        squashProgress = 0.0
        // The animation lasts Squash.DURATION_SECONDS; progress runs linearly from 0 to 1.
        squashAnimator = ValueAnimator.ofFloat(0F, 1F).apply { duration = (Squash.DURATION_SECONDS * 1000).toLong(); interpolator = LinearInterpolator()
            addUpdateListener { squashProgress = (it.animatedValue as Float).toDouble(); invalidate() }
            addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(animation: Animator) { squashProgress = INACTIVE; squashAnimator = null; invalidate() } })
            start()
        }
    }

    private fun cancelSquash() { squashAnimator?.removeAllListeners(); squashAnimator?.removeAllUpdateListeners(); squashAnimator?.cancel(); squashAnimator = null; squashProgress = INACTIVE; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val current = display.frame ?: return
        // The crop is scaled by renderScale, so a 100x80 crop at scale 1.5 draws as 150x120.
        val offset = WindowGeometry.contentOffset(current.crop, union, renderScale)
        val width = (current.crop.width * renderScale).toFloat()
        val height = (current.crop.height * renderScale).toFloat()
        if (squashProgress >= 0.0) {
            val squashed = Squash.geometry(offset.x, offset.y, width, height, squashProgress)
            // Squash.geometry returns left, top, width and height, which are converted here to
            // right and bottom edges.
            destinationRect.set(squashed[0], squashed[1], squashed[0] + squashed[2], squashed[1] + squashed[3])
        } else {
            destinationRect.set(offset.x, offset.y, offset.x + width, offset.y + height)
        }
        // Crop edges are truncated to whole pixels for the bitmap source rectangle.
        sourceRect.set(current.crop.left.toInt(), current.crop.top.toInt(), current.crop.right.toInt(), current.crop.bottom.toInt())
        canvas.save()
        // Flipping around the destination centre keeps the mirrored image in place; save and
        // restore stop the flip from affecting later drawing.
        if (current.mirrored) canvas.scale(-1F, 1F, destinationRect.centerX(), destinationRect.centerY())
        canvas.drawBitmap(current.bitmap, sourceRect, destinationRect, paint)
        canvas.restore()
        PetRuntime.draws.incrementAndGet()
    }

    /**
     * Reached from ACTION_UP only when the finger never passed the slop and no menu opened.
     */
    override fun performClick(): Boolean { super.performClick(); engine.click(); squash(); listener.onClicked(petId); listener.onChanged(petId); return true }
    override fun performLongClick(): Boolean { listener.onMenu(petId); return true }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Any leftover tracker is recycled before a new one is obtained.
                activePointer = event.getPointerId(0); tracker?.recycle(); tracker = VelocityTracker.obtain(); trackScreenMovement(event)
                downX = event.rawX; downY = event.rawY; originX = engine.x; originY = engine.y; moved = false; menuOpened = false
                releaseVelocityX = 0F; releaseVelocityY = 0F; lastMoveTime = event.eventTime; engine.beginDrag(); lastGesture = "down"; listener.onPressed(petId); postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong()); listener.onChanged(petId)
            }
            MotionEvent.ACTION_MOVE -> if (activePointer >= 0 && !menuOpened) {
                // Velocity is in screen pixels per second and is refreshed on every move, so the
                // value kept at release reflects the latest sample.
                trackScreenMovement(event); tracker?.computeCurrentVelocity(1_000)
                releaseVelocityX = tracker?.getXVelocity(activePointer) ?: 0F
                releaseVelocityY = tracker?.getYVelocity(activePointer) ?: 0F
                lastMoveTime = event.eventTime
                val deltaX = event.rawX - downX
                val deltaY = event.rawY - downY
                // Once the slop is passed, moved stays true for the rest of the gesture.
                if (hypot(deltaX, deltaY) > ViewConfiguration.get(context).scaledTouchSlop) { moved = true; removeCallbacks(longPress) }
                if (moved) { engine.dragTo(originX + deltaX / renderScale, originY + deltaY / renderScale); listener.onChanged(petId) }
            }
            MotionEvent.ACTION_UP -> { if (activePointer < 0) return true; removeCallbacks(longPress)
                if (!menuOpened) {
                    if (moved) {
                        // Time since the last move sample; a 200 ms pause, for example, falls
                        // outside the window, so the throw velocity becomes zero.
                        val age = event.eventTime - lastMoveTime
                        // Only a recent movement sample counts as a throw.
                        val fresh = age in 0L..150L
                        // Dividing by renderScale converts to source units: 900 px/s at scale 1.5
                        // becomes 600.
                        val vx = if (fresh) releaseVelocityX / renderScale else 0.0
                        val vy = if (fresh) releaseVelocityY / renderScale else 0.0
                        lastGesture = "release vx=$vx vy=$vy age_ms=$age"
                        engine.release(vx, vy); listener.onReleased(petId)
                    } else performClick()
                }
                finishGesture(); listener.onChanged(petId)
            }
            // A second finger is handled like a cancel: the drag is cancelled rather than
            // released, and no click happens.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { lastGesture = "cancel action=${event.actionMasked}"; engine.cancelDrag(); finishGesture(); listener.onReleased(petId); listener.onChanged(petId) }
        }
        return true
    }

    private fun trackScreenMovement(event: MotionEvent) {
        val screenEvent = MotionEvent.obtain(event)
        // The copy is shifted by the raw-minus-local offset so the tracker measures in the same
        // screen space as rawX and rawY.
        screenEvent.offsetLocation(event.rawX - event.x, event.rawY - event.y)
        tracker?.addMovement(screenEvent)
        screenEvent.recycle()
    }

    private fun finishGesture() { removeCallbacks(longPress); tracker?.recycle(); tracker = null; activePointer = MotionEvent.INVALID_POINTER_ID }
    /**
     * Stops any squash, ends the gesture and clears the displayed frame before detaching.
     */
    override fun onDetachedFromWindow() { cancelSquash(); finishGesture(); display.clear(); super.onDetachedFromWindow() }
}
