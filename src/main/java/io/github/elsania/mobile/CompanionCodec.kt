package io.github.elsania.mobile

/**
 * Persisted extra-companion layout: up to [MAX_COMPANIONS] positions stored as normalized
 * `x,y` pairs joined by `;` (e.g. `"0.2,0.5;0.7,0.8"`).
 */
object CompanionCodec {
    const val MAX_COMPANIONS = 4

    /** Scale for extra companions. */
    const val COMPANION_SCALE = 0.75

    /** Encode up to [MAX_COMPANIONS] positions, coords clamped to [0,1]; non-finite coords become 0. */
    fun encode(layout: List<Pair<Double, Double>>): String =
        layout.take(MAX_COMPANIONS).let { positions ->
            positions.joinToString(";") { (x, y) ->
                val rx = if (x.isFinite()) x.coerceIn(0.0, 1.0) else 0.0
                val ry = if (y.isFinite()) y.coerceIn(0.0, 1.0) else 0.0
                "$rx,$ry"
            }
        }

    /** Decode a persisted layout; silently drops malformed entries and caps at [MAX_COMPANIONS]. */
    fun decode(text: String?): List<Pair<Double, Double>> {
        // Null, empty or whitespace-only text yields an empty layout.
        if (text.isNullOrBlank()) return emptyList()
        val out = ArrayList<Pair<Double, Double>>(MAX_COMPANIONS)
        text.split(';').forEach { entry ->
            val parts = entry.split(',')
            // An entry without exactly one comma, such as "0.2" or the empty piece after a
            // trailing ';', is skipped.
            if (parts.size != 2) return@forEach
            val x = parts[0].trim().toDoubleOrNull() ?: return@forEach
            val y = parts[1].trim().toDoubleOrNull() ?: return@forEach
            if (!x.isFinite() || !y.isFinite()) return@forEach
            out.add(x.coerceIn(0.0, 1.0) to y.coerceIn(0.0, 1.0))
            // Stops at the fourth valid entry, so later entries are never parsed. Skipped
            // malformed entries do not count toward the cap.
            if (out.size == MAX_COMPANIONS) return out
        }
        return out
    }

    /** Pixel offset for the companion at [index]; grows with the index, at least one step. */
    fun spawnOffset(index: Int): Double = index.coerceAtLeast(1) * 24.0
}
