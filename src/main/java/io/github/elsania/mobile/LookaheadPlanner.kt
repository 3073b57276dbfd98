/*
 * Lists the frames that cursors will need soon, nearest first: for each distance from 0 to
 * lookahead it visits every cursor in turn, skipping duplicate keys and keys the caller reports
 * unavailable.
 */
package io.github.elsania.mobile

internal object LookaheadPlanner {
    /**
     * Interleave the cursors instead of finishing one cat first: at equal
     * urgency, fairness beats tidiness.
     */
    fun pending(
        cursors: Collection<CursorState>,
        lookahead: Int,
        unavailable: (String) -> Boolean,
    ): List<FrameRequest> {
        if (cursors.isEmpty()) return emptyList()
        val requests = ArrayList<FrameRequest>(cursors.size * (lookahead + 1))
        val seen = HashSet<String>()
        for (distance in 0..lookahead.coerceAtLeast(0)) for (cursor in cursors) {
            if (cursor.clip.frames <= 0) continue
            // Wraps around the clip: index 6 in an 8-frame clip at distance 3 gives frame 1.
            val index = (cursor.index + distance) % cursor.clip.frames
            val key = frameKey(cursor.clip, index)
            if (seen.add(key) && !unavailable(key)) requests += FrameRequest(key, cursor.clip, index)
        }
        return requests
    }
}
