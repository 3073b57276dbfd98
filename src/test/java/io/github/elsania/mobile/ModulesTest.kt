package io.github.elsania.mobile

import io.github.elsania.mobile.modules.ModuleFactory
import io.github.elsania.mobile.modules.ModuleHost
import io.github.elsania.mobile.modules.ModuleRegistry
import io.github.elsania.mobile.modules.PetModule
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    @Test
    fun applyFollowsTheOptions() {
        var options = PetOptions(speech = false)
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ModuleHost::class.java)) { _, method, _ ->
            if (method.name == "getOptions") options else null
        } as ModuleHost
        val log = ArrayList<String>()
        val factories = ModuleIds.ALL.map { id ->
            ModuleFactory(id) {
                object : PetModule {
                    override val id = id
                    override fun enable(host: ModuleHost) { log += "+$id" }
                    override fun disable() { log += "-$id" }
                    override fun onOptionsChanged() { log += "~$id" }
                }
            }
        }
        val registry = ModuleRegistry(host, factories)
        registry.apply()
        assertEquals(setOf("wander", "clickSound", "companion", "collision"), registry.activeIds())
        log.clear()
        options = PetOptions(wander = false, speech = true)
        registry.apply()
        assertEquals(listOf("-wander", "+speech", "~clickSound", "~companion", "~collision", "~speech"), log)
    }

    @Test
    fun clickAudioThrottlesAndPlaysAPendingPressOnceReady() {
        var time = 0L
        var plays = 0
        var ready = false
        lateinit var loaded: () -> Unit
        val output = object : ClickAudio.Output {
            override val failed = false
            override fun ready(sound: ClickAudio.Sound) = ready
            override fun setVolume(volume: Float) {}
            override fun play(sound: ClickAudio.Sound, volume: Float): Boolean { plays++; return true }
            override fun diagnostics() = ""
            override fun close() {}
        }
        var played = 0
        val audio = ClickAudio({ _, changed -> loaded = changed; output }, { time }, played = { played++ })
        audio.configure(null, 0.5f)
        audio.press()
        time = 50
        audio.press()
        ready = true
        loaded()
        assertEquals(1, plays)
        assertEquals(1, played)
        assertEquals(ClickAudio.State.READY, audio.state)
        time = 100
        audio.press()
        assertEquals(2, plays)
    }
}
