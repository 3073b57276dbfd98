package io.github.elsania.mobile.modules

import io.github.elsania.mobile.PetHandle

/**
 * Owns the live module instances.
 *
 *  - [apply] creates newly-enabled modules, tears down disabled ones, and pushes
 *    [PetModule.onOptionsChanged] to every module that is still active afterwards.
 *  - [onFrame], [onTick] and [onEvent] fan out to every active module.
 *
 * It never touches `android.*`, so the whole dispatch loop is pure-JVM testable.
 */
class ModuleRegistry(private val host: ModuleHost, factories: List<ModuleFactory>) {

    /**
     * Insertion order follows the factory list, so enabling, dispatch, menus and diagnostics all
     * run in registration order.
     */
    private val factories = LinkedHashMap<String, ModuleFactory>()
    private val active = LinkedHashMap<String, PetModule>()

    var enabledCount = 0L
        private set
    var disabledCount = 0L
        private set
    var framesDispatched = 0L
        private set
    var ticksDispatched = 0L
        private set

    init {
        // With duplicate ids the later factory replaces the earlier one.
        for (f in factories) this.factories[f.id] = f
    }

    fun ids(): Set<String> = factories.keys
    fun activeIds(): Set<String> = active.keys

    fun isActive(id: String): Boolean = id in active
    fun instance(id: String): PetModule? = active[id]

    /**
     * Reconcile the live module set with the current options: enable what's now wanted, disable what
     * isn't, and notify the remaining modules that their config changed.
     */
    fun apply() {
        for ((id, factory) in factories) {
            val wanted = host.options.enables(id)
            val cur = active[id]
            when {
                wanted && cur == null -> {
                    // The instance is only stored after enable returns, so a throwing enable
                    // leaves it out of the active set.
                    val m = factory.create()
                    m.enable(host)
                    active[id] = m
                    enabledCount++
                }
                !wanted && cur != null -> {
                    cur.disable()
                    active.remove(id)
                    disabledCount++
                }
                else -> Unit
            }
        }
        // Also reaches modules enabled just above. Iterating a copy means changes to the active
        // map during callbacks don't disturb the loop.
        for (m in active.values.toList()) m.onOptionsChanged()
    }

    // ── frame composition ────────────────────────────────────────────────────

    fun onFrame(pet: PetHandle, dt: Double) {
        // Counters only count dispatches that reached at least one active module.
        if (active.isEmpty()) return
        framesDispatched++
        for (m in active.values.toList()) m.onFrame(pet, dt)
    }

    // ── tick composition ─────────────────────────────────────────────────────

    fun onTick(dt: Double) {
        if (active.isEmpty()) return
        ticksDispatched++
        for (m in active.values.toList()) m.onTick(dt)
    }

    // ── interaction events ───────────────────────────────────────────────────

    fun onEvent(event: PetEvent) {
        if (active.isEmpty()) return
        for (m in active.values.toList()) m.onEvent(event)
    }

    // ── context menu + diagnostics ───────────────────────────────────────────

    fun menuItems(pet: PetHandle): List<ModuleMenu> {
        if (active.isEmpty()) return emptyList()
        val out = ArrayList<ModuleMenu>()
        for (m in active.values.toList()) out.addAll(m.menuItems(pet))
        return out
    }

    fun diagnostics(): String =
        active.values.toList().map { it.diagnostics() }.filter { it.isNotEmpty() }.joinToString(" ")

    /** Tear down every module. */
    fun shutdown() {
        // Shutdown does not bump disabledCount; only apply counts toggles.
        for (m in active.values.toList()) m.disable()
        active.clear()
    }
}
