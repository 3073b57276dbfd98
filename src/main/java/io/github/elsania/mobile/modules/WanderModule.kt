package io.github.elsania.mobile.modules

import io.github.elsania.mobile.ModuleIds

/**
 * `wander` module: every pet paces around while it is enabled.
 *
 * The host resolves [ModuleHost.pets] fresh at every call, so disabling wander turns the running
 * pets' wandering off live (and a later re-enable picks them up again) without recreating them.
 */
class WanderModule : HostBoundModule() {
    override val id: String = ModuleIds.WANDER

    override fun onEnable() {
        // Covers only pets present now. Pets spawned later are started by the Spawned event.
        for (pet in host.pets) pet.engine.wander = true
    }

    override fun onDisable() {
        for (pet in host.pets) pet.engine.stopWandering()
    }

    // Pets spawned while the module is active start wandering too.
    override fun onEvent(event: PetEvent) {
        // Other events leave the wander state unchanged.
        if (event is PetEvent.Spawned) event.pet.engine.wander = true
    }
}
