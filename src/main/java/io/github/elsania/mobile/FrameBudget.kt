package io.github.elsania.mobile

/** Weighted LRU of byte sizes by key. */
class FrameBudget(private val capacityBytes: Long) {
    /**
     * Access order means both reads and writes move a key to the end, so iteration runs least
     * recently used first.
     */
    private val weights = LinkedHashMap<String, Long>(16, 0.75f, true)

    val bytes: Long get() = weights.values.sum()
    val size: Int get() = weights.size

    fun contains(key: String): Boolean = weights.containsKey(key)

    /** Marks only existing entries as recently used; missing keys are not added. */
    fun markUsed(key: String) {
        val weight = weights[key] ?: return
        weights[key] = weight
    }

    fun record(key: String, weight: Long) {
        // Negative weights count as zero, so they never lower the total.
        weights[key] = weight.coerceAtLeast(0)
    }

    fun remove(key: String) { weights.remove(key) }
    fun clear() { weights.clear() }

    /** Oldest keys to drop before adding [incoming], never choosing keys in [keep]. */
    fun overflow(incoming: Long, keep: Set<String>): List<String> {
        var projected = bytes + incoming
        if (projected <= capacityBytes) return emptyList()
        val victims = ArrayList<String>(4)
        // Snapshot the keys, because getValue reorders an access-ordered map and would break live
        // iteration.
        for (key in weights.keys.toList()) {
            if (projected <= capacityBytes) break
            if (key in keep) continue
            victims += key
            projected -= weights.getValue(key)
        }
        // Victims are not removed here. If the entries in keep are too large, the total can still
        // exceed capacity.
        return victims
    }
}

/** Key for one frame of a clip. */
internal fun frameKey(clip: ClipSpec, index: Int): String = "${clip.id}:$index"
