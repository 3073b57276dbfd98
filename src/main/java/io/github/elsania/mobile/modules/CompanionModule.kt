package io.github.elsania.mobile.modules

import io.github.elsania.mobile.CompanionCodec
import io.github.elsania.mobile.ModuleIds
import io.github.elsania.mobile.PetHandle
import io.github.elsania.mobile.R

/**
 * Spawn/exit companions. The spawn/exit mechanics live in the host; this module decides when the menu
 * offers them.
 */
class CompanionModule : HostBoundModule() {
    override val id: String = ModuleIds.COMPANION

    override fun menuItems(pet: PetHandle): List<ModuleMenu> {
        val items = ArrayList<ModuleMenu>(2)
        // Spawn is offered only below MAX_COMPANIONS companions, and exit only when at least one exists.
        if (host.companionCount() < CompanionCodec.MAX_COMPANIONS) {
            items.add(ModuleMenu(R.string.spawn_companion) { host.spawnCompanion() })
        }
        if (host.companionCount() > 0) {
            // This targets the pet whose menu was opened; the host exits it only if it is a
            // companion.
            items.add(ModuleMenu(R.string.exit_companion) { host.exitCompanion(pet) })
        }
        return items
    }

    override fun onDisable() {
        // Disabling the module takes its companions with it.
        host.pets.filter { it.isCompanion }.forEach { host.exitCompanion(it) }
    }

    override fun diagnostics(): String = "companions=${host.companionCount()}"
}
