package io.github.elsania.mobile.modules

import io.github.elsania.mobile.PetHandle

/** Interaction events the host forwards to modules. */
sealed class PetEvent {
    /**
     * Every event names its pet, so modules can filter by pet without matching the subtype first.
     */
    abstract val pet: PetHandle

    data class Spawned(override val pet: PetHandle) : PetEvent()
    data class Clicked(override val pet: PetHandle) : PetEvent()
    /** A press. Speech does not fire on this, only on [Clicked]. */
    data class Pressed(override val pet: PetHandle) : PetEvent()
    data class Exited(override val pet: PetHandle) : PetEvent()
}
