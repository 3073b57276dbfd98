package io.github.elsania.mobile

/** The modes of [PetEngine]'s state machine. */
enum class PetMode {
    IDLE,
    /**
     * Turning to face the next move; the queued move starts when this clip ends.
     */
    TURN,
    MOVE,

    /** A click-reaction clip playing once before returning to idle. */
    CLICK,

    /** Held by the user; the position follows [PetEngine.dragTo]. */
    DRAG,

    /** Flight after a release or a nudge, until the body comes to rest. */
    THROWN,
}
