package io.github.elsania.mobile

import kotlin.random.Random

// Per-pet phrase bookkeeping: normalisation, text round-trip and selection.
object PhraseBook {
    // Longest phrase kept; longer lines are cut to this length.
    const val MAX_LENGTH = 120

    // Trims and de-duplicates typed lines. Order is preserved and the first
    // occurrence wins. Lines that are blank after trimming are dropped.
    fun clean(lines: Iterable<String>): List<String> =
        lines.map { it.trim().take(MAX_LENGTH) }
            .filter { it.isNotEmpty() }
            .distinct()

    /**
     * One phrase per line; trimming also strips a trailing carriage return.
     */
    fun fromText(text: String): List<String> = clean(text.split('\n'))

    /**
     * For a pool returned by clean(), fromText(asText(pool)) gives back the same pool.
     */
    fun asText(pool: List<String>): String = pool.joinToString("\n")

    // The pool a pet actually uses: its own phrases when it has any,
    // otherwise the built-in fallback.
    fun resolve(user: List<String>, builtin: List<String>): List<String> =
        if (user.isEmpty()) builtin else user

    /**
     * Returns null only for an empty pool; otherwise each entry is equally likely.
     */
    fun pick(pool: List<String>, random: Random = Random.Default): String? =
        if (pool.isEmpty()) null else pool[random.nextInt(pool.size)]
}
