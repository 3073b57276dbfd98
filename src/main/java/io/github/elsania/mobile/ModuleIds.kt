package io.github.elsania.mobile

/**
 * String ids of the modules a pet can opt into. The modes themselves (idle/turn/move/click/drag/thrown)
 * are always on (see [PetEngine]) and have no id here.
 */
object ModuleIds {
    /** Scripted wandering — the pet moves left and right on its own. */
    const val WANDER = "wander"

    /** Text and chat UI. */
    const val SPEECH = "speech"

    /**
     * Clicking itself is always on as a mode; this id only opts into the sound played for it.
     */
    const val CLICK_SOUND = "clickSound"

    /** Companion pets. */
    const val COMPANION = "companion"

    /** Collision between pets. */
    const val COLLISION = "collision"

    /** Every module id. */
    val ALL: List<String> = listOf(WANDER, SPEECH, CLICK_SOUND, COMPANION, COLLISION)
}
