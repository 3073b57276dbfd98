/*
 * Reads `pet/manifest.json` from the app assets and turns it into an immutable catalog of clips,
 * phrases and boxes. Parsing errors surface as `IOException` or `JSONException`, and every failed
 * `require` throws `IllegalArgumentException`, so a caller gets either a fully checked catalog or
 * an exception. The union crop over all clips is computed once here with `WindowGeometry.union`.
 */
package io.github.elsania.mobile

import android.content.res.AssetManager
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class AssetCatalog(
    val canvasWidth: Int,
    val canvasHeight: Int,
    val body: SourceBox,
    val unionCrop: SourceBox,
    val clips: List<ClipSpec>,
    val phrases: List<String>,
) {
    /**
     * Keeps manifest order and returns an empty list for an unknown group.
     */
    fun clipsIn(group: String): List<ClipSpec> = clips.filter { it.group == group }

    companion object {
        @Throws(IOException::class, JSONException::class)
        fun load(assets: AssetManager): AssetCatalog {
            // Takes the first four numbers of the array in order; extra entries are ignored.
            fun box(value: JSONArray) = SourceBox(
                value.getDouble(0), value.getDouble(1), value.getDouble(2), value.getDouble(3),
            )
            val root = JSONObject(assets.open("pet/manifest.json").bufferedReader().use { it.readText() })
            require(root.getInt("schema_version") == 1) { "Unsupported asset schema" }
            // Only the first two entries are read as width and height, without range checks.
            val canvas = root.getJSONArray("canvas")
            val body = box(root.getJSONArray("body_box"))
            require(body.width > 0 && body.height > 0)
            val entries = root.getJSONArray("clips")
            val clips = (0 until entries.length()).map { index ->
                val item = entries.getJSONObject(index)
                // A missing curve becomes an empty list rather than an error.
                val curveValue = item.optJSONArray("curve") ?: JSONArray()
                ClipSpec(
                    id = item.getString("id"),
                    group = item.getString("group"),
                    fps = item.getDouble("fps"),
                    frames = item.getInt("frames"),
                    stride = item.getDouble("stride"),
                    curve = (0 until curveValue.length()).map { curveValue.getDouble(it) },
                    path = item.getString("path"),
                    crop = box(item.getJSONArray("crop_box")),
                ).also { spec ->
                    require(spec.frames in 1..10_000 && spec.fps.isFinite() && spec.fps in 1.0..120.0)
                    // The whole path must match, such as `clips/idle_0123456789ab`, so no
                    // subfolders, uppercase letters or file extensions are allowed.
                    require(Regex("clips/[a-z]+_[a-f0-9]{12}").matches(spec.path))
                    require(spec.crop.width > 0 && spec.crop.height > 0)
                }
            }
            // Rejects duplicate clip ids.
            require(clips.map { it.id }.distinct().size == clips.size)
            // Each of the five groups needs at least one clip; other groups are also allowed.
            require(clips.map { it.group }.containsAll(listOf("idle", "turn", "move", "click", "drag")))
            val phrasesValue = root.getJSONArray("phrases")
            return AssetCatalog(
                canvasWidth = canvas.getInt(0),
                canvasHeight = canvas.getInt(1),
                body = body,
                unionCrop = WindowGeometry.union(clips),
                clips = clips,
                phrases = (0 until phrasesValue.length()).map { phrasesValue.getString(it) },
            )
        }
    }
}
