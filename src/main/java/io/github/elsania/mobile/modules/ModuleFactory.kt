package io.github.elsania.mobile.modules

/** How a module is defined: a stable id plus a constructor. */
data class ModuleFactory(val id: String, val create: () -> PetModule)
