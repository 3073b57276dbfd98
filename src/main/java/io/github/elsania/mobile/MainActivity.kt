package io.github.elsania.mobile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.elsania.mobile.ui.AppearanceSection
import io.github.elsania.mobile.ui.ClickSoundSection
import io.github.elsania.mobile.ui.CollisionSection
import io.github.elsania.mobile.ui.CompanionSection
import io.github.elsania.mobile.ui.SectionTitle
import io.github.elsania.mobile.ui.SpeechSection
import io.github.elsania.mobile.ui.WanderSection

/** The settings screen: the overlay's status and controls, then every setting section. */
class MainActivity : ComponentActivity() {
    private lateinit var preferences: PetPreferences
    private var options by mutableStateOf(PetOptions())
    private var needsPermission by mutableStateOf(false)
    private var startFailed by mutableStateOf(false)
    private var confirmReset by mutableStateOf(false)

    private val pickSound = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // A persisted grant lets the overlay open the file after this activity is gone.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            save(options.copy(clickSoundUri = uri.toString()))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = PetPreferences(this)
        options = preferences.options()
        // The screen still opens when the manifest is unusable; the overlay reports that error.
        val builtinCount = runCatching { AssetCatalog.load(assets).phrases.size }.getOrDefault(0)
        setContent { MaterialTheme { Surface { Screen(builtinCount) } } }
    }

    private fun save(next: PetOptions) {
        preferences.save(next)
        options = preferences.options()
    }

    private fun start() {
        needsPermission = !Settings.canDrawOverlays(this)
        if (needsPermission) return
        startFailed = try {
            startForegroundService(Intent(this, PetOverlayService::class.java)) == null
        } catch (error: RuntimeException) {
            Log.e("PetOverlay", "Cannot start the overlay", error)
            true
        }
    }

    private fun command(action: String) = startService(Intent(this, PetOverlayService::class.java).setAction(action))

    @Composable
    private fun Screen(builtinCount: Int) {
        val runtime by PetRuntime.state.collectAsState()
        val audioFailed by PetRuntime.audioError.collectAsState()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val status = when {
                runtime.paused -> R.string.paused
                runtime.running -> R.string.running
                else -> R.string.not_running
            }
            Text(stringResource(status), style = MaterialTheme.typography.titleLarge)
            runtime.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (startFailed) Text(stringResource(R.string.start_failed), color = MaterialTheme.colorScheme.error)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (runtime.running) {
                    Button(onClick = { command(PetOverlayService.ACTION_STOP) }) { Text(stringResource(R.string.stop)) }
                    val paused = runtime.paused
                    Button(onClick = { command(if (paused) PetOverlayService.ACTION_RESUME else PetOverlayService.ACTION_PAUSE) }) {
                        Text(stringResource(if (paused) R.string.resume else R.string.pause))
                    }
                } else {
                    Button(onClick = ::start) { Text(stringResource(R.string.start)) }
                }
            }
            if (needsPermission) {
                Text(stringResource(R.string.permission_required))
                Button(onClick = {
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                }) { Text(stringResource(R.string.grant_overlay)) }
            }
            SectionTitle(R.string.appearance)
            AppearanceSection(options, ::save)
            SectionTitle(R.string.interaction)
            WanderSection(options, ::save)
            ClickSoundSection(options, audioFailed, { pickSound.launch(arrayOf("audio/*")) }, ::save)
            SectionTitle(R.string.speech)
            SpeechSection(options, builtinCount, ::save)
            SectionTitle(R.string.companions)
            CompanionSection(options, runtime.companions, ::save)
            SectionTitle(R.string.collision)
            CollisionSection(options, ::save)
            TextButton(onClick = { confirmReset = true }) { Text(stringResource(R.string.reset)) }
            Text(stringResource(R.string.version, BuildConfig.VERSION_NAME))
        }
        if (confirmReset) {
            AlertDialog(
                onDismissRequest = { confirmReset = false },
                text = { Text(stringResource(R.string.reset_message)) },
                confirmButton = {
                    TextButton(onClick = {
                        preferences.reset()
                        options = preferences.options()
                        confirmReset = false
                    }) { Text(stringResource(R.string.reset)) }
                },
                dismissButton = { TextButton(onClick = { confirmReset = false }) { Text(stringResource(R.string.cancel)) } },
            )
        }
    }
}
