package io.github.elsania.mobile.modules

import io.github.elsania.mobile.PetHandle

/**
 * A host-managed behaviour attached to pets. Modules are reconciled against the host options by
 * [ModuleRegistry.apply].
 */
interface PetModule {
    /**
     * The registry keys instances by their factory's id, not by this value.
     */
    val id: String

    /** Live activation. */
    fun enable(host: ModuleHost)

    /** Tear down. Called when toggled off or on shutdown. No-op default. */
    fun disable() {}

    // ── frame composition ────────────────────────────────────────────────────

    /** Per-pet frame. No-op default. */
    fun onFrame(pet: PetHandle, dt: Double) {}

    // ── tick composition ─────────────────────────────────────────────────────

    /** A tick that is not tied to a single pet. No-op default. */
    fun onTick(dt: Double) {}

    // ── interaction events ───────────────────────────────────────────────────

    fun onEvent(event: PetEvent) {}

    // ── options lifecycle ────────────────────────────────────────────────────

    /** Options (re)loaded — re-evaluate rate limits / pools / toggles. */
    fun onOptionsChanged() {}

    // ── context menu + diagnostics ───────────────────────────────────────────

    fun menuItems(pet: PetHandle): List<ModuleMenu> = emptyList()

    /**
     * ModuleRegistry.diagnostics drops empty strings, so a module with nothing to report adds no
     * extra separator.
     */
    fun diagnostics(): String = ""
}
