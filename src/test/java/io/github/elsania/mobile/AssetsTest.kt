package io.github.elsania.mobile

import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AssetsTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun shippedManifestLoadsAndItsFramesDecode() {
        val catalog = AssetCatalog.load(context.assets)
        assertEquals(listOf("idle", "turn", "move", "click", "drag"), catalog.clips.map { it.group }.distinct())
        assertTrue(catalog.phrases.isNotEmpty())
        var ready = 0
        FrameLoader(context.assets, { ready++ }, { throw it }).use { loader ->
            val cursor = loader.cursor(0)
            val clip = catalog.clipsIn("idle").first()
            var frame: FrameLoader.DecodedFrame? = null
            val deadline = System.currentTimeMillis() + 5_000
            while ((frame == null || ready == 0) && System.currentTimeMillis() < deadline) {
                frame = cursor.request(clip, 0)
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
            assertNotNull(frame)
            assertTrue(ready > 0)
        }
        assertEquals("Pet Overlay", context.getString(R.string.app_name))
    }

    @Test
    fun anotherSchemaVersionIsRejected() {
        val text = context.assets.open("pet/manifest.json").bufferedReader().readText()
        val assets = assetsWith(text.replace("\"schema_version\": 1", "\"schema_version\": 2"))
        val error = assertThrows(IllegalArgumentException::class.java) { AssetCatalog.load(assets) }
        assertEquals("Unsupported asset schema", error.message)
    }
}

/** An AssetManager over a package that holds just [manifest] as pet/manifest.json. */
fun assetsWith(manifest: String): AssetManager {
    val apk = File.createTempFile("assets", ".apk")
    ZipOutputStream(apk.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("assets/pet/manifest.json"))
        zip.write(manifest.toByteArray())
        zip.closeEntry()
    }
    val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
    AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
    return assets
}
