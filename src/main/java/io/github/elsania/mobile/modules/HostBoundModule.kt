package io.github.elsania.mobile.modules

/**
 * Lifecycle guard + [host] plumbing shared by every built-in module: enable/disable become idempotent
 * and the host is bound on enable. Subclasses override the `on*` hooks instead of [PetModule.enable] /
 * [PetModule.disable].
 */
abstract class HostBoundModule : PetModule {
    /**
     * Reading host before the first enable throws, because it is lateinit.
     */
    protected lateinit var host: ModuleHost
    private var enabled = false

    final override fun enable(host: ModuleHost) {
        if (enabled) return
        // The host is bound before onEnable runs so hooks can use it immediately.
        this.host = host
        enabled = true
        onEnable()
    }

    final override fun disable() {
        if (!enabled) return
        // The flag is cleared first, so a disable triggered from within onDisable returns early.
        enabled = false
        onDisable()
    }

    protected open fun onEnable() {}

    protected open fun onDisable() {}
}
