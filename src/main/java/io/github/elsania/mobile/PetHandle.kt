package io.github.elsania.mobile

/**
 * A live pet and its movement engine. Id 0 is the main pet; every id above 0 is a companion.
 */
class PetHandle(
    val id: Int,
    val engine: PetEngine,
) {
    /**
     * Any non-zero id, negative ones included, counts as a companion.
     */
    val isCompanion get() = id != 0
}
