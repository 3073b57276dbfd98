package io.github.elsania.mobile

/** Current bitmap plus the decode inputs that must change together when rendering moves on. */
internal class DisplayState<T : Any> {
    data class Frame<T : Any>(
        val bitmap: T,
        val revision: Long,
        val crop: SourceBox,
        val mirrored: Boolean,
    )

    var frame: Frame<T>? = null
        private set

    /** Returns true only when the frame changed and needs a redraw. */
    fun present(bitmap: T?, revision: Long, crop: SourceBox, mirrored: Boolean): Boolean {
        // A null bitmap keeps the current frame.
        bitmap ?: return false
        // Bitmap identity is not compared: a new bitmap with the same revision, crop and mirroring
        // is ignored, and the old one stays shown.
        val previous = frame
        if (
            previous != null &&
            previous.revision == revision &&
            previous.crop == crop &&
            previous.mirrored == mirrored
        ) return false
        frame = Frame(bitmap, revision, crop, mirrored)
        return true
    }

    fun clear() { frame = null }
}
