package io.github.elsania.mobile

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The window-mode overlay keeps the whole pet clip INSIDE its window so a clear surface makes the
 * reserved area click-through. The window is the union of every clip's crop and is anchored so the
 * pet's body anchor stays put regardless of which clip is playing. All math lives here so it is
 * JVM-testable off the runtime.
 */
object WindowGeometry {

    /**
     * The smallest source-space box containing every clip's crop, so every clip can be expressed as an
     * offset within it. [clips] must be non-empty.
     */
    fun union(clips: Collection<ClipSpec>): SourceBox {
        // An empty collection has no box to return, so it fails here instead of returning the
        // sentinel extremes below.
        require(clips.isNotEmpty()) { "no clips" }
        // Start at the opposite extremes so the first crop always replaces them.
        var l = Double.MAX_VALUE
        var t = Double.MAX_VALUE
        var r = -Double.MAX_VALUE
        var b = -Double.MAX_VALUE
        for (c in clips) {
            l = minOf(l, c.crop.left)
            t = minOf(t, c.crop.top)
            r = maxOf(r, c.crop.right)
            b = maxOf(b, c.crop.bottom)
        }
        return SourceBox(l, t, r, b)
    }

    /**
     * Pixel geometry of the overlay window: one window shared by every clip, sized to [union] at [scale]
     * (plus [squashPadding] on the left and right so the squash widening has room without being clipped),
     * positioned from the layout reference [safeLeft]/[safeTop] plus the body-to-union offset
     * `(bodyX + union.left - body.left)*s` / `(bodyY + union.top - body.top)*s`. Pure and JVM-testable.
     */
    fun placement(
        bodyX: Double,
        bodyY: Double,
        body: SourceBox,
        union: SourceBox,
        scale: Double,
        safeLeft: Int,
        safeTop: Int,
    ): WindowPlacement {
        val padding = squashPadding(union, scale)
        // Width rounds up so a fractional pixel column is never cut off, is at least 1 px, and
        // gets squash padding on both sides. Example: 101 px at scale 1.5 is 151.5, giving 152;
        // padding is ceil(7.575) = 8, so w = 168.
        val w = max(1, ceil(union.width * scale).toInt()) + 2 * padding
        // Height rounds up too, so the bottom pixel row is never cut off, and gets no padding
        // because the squash room is only reserved left and right.
        val h = max(1, ceil(union.height * scale).toInt())
        // Moving left by the padding keeps the union content in place; contentOffset adds the same
        // padding back.
        val x = (safeLeft + (bodyX + union.left - body.left) * scale).roundToInt() - padding
        val y = (safeTop + (bodyY + union.top - body.top) * scale).roundToInt()
        return WindowPlacement(x, y, w, h)
    }

    /**
     * Anchor offset (px) of one clip content view within the pet window. The window starts
     * [squashPadding] px to the LEFT of the union's left edge (see [placement]); a clip's content sits at
     * `(crop.left - unionLeft)*s` within it, shifted right by that padding.
     */
    fun contentOffset(crop: SourceBox, union: SourceBox, scale: Double): ContentOffset =
        ContentOffset(
            ((crop.left - union.left) * scale + squashPadding(union, scale)).toFloat(),
            ((crop.top - union.top) * scale).toFloat(),
        )

    /** Per-side pixel padding the union window reserves around the clips for the [Squash] widening (never negative). */
    private fun squashPadding(union: SourceBox, scale: Double): Int =
        ceil(union.width * scale * Squash.WIDEN / 2.0).toInt().coerceAtLeast(0)
}
