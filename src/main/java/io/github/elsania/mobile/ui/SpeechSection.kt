/*
 * Shows the speech settings and reports every edit by calling onChanged with a copy of the
 * incoming PetOptions. The phrase text and the three slider values are held as remembered drafts
 * keyed on their option fields. A commit only shows up once the caller passes the updated options
 * back, which reseeds the matching draft.
 */
package io.github.elsania.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import io.github.elsania.mobile.PetOptions
import io.github.elsania.mobile.PhraseBook
import io.github.elsania.mobile.R

/** The Speech section: the on/off switch and, when enabled, the phrase list (one per line) plus the min/max speak-interval and speaking-duration sliders. */
@Composable
fun SpeechSection(options: PetOptions, builtinCount: Int, onChanged: (PetOptions) -> Unit) {
    SettingSwitch(R.string.speech, options.speech) { onChanged(options.copy(speech = it)) }
    // With speech off, nothing below is composed. The remembered drafts leave composition and are
    // rebuilt from the options when speech is switched back on.
    if (!options.speech) return

    // The phrase list is edited as a local draft, reseeded whenever the saved phrases change.
    // It is committed by the save button or when the field loses focus with unsaved edits.
    val saved = PhraseBook.asText(options.phrases)
    // `saved` is rebuilt from the current options on every composition. So `draft != saved` always
    // compares against the committed phrases, never against an older copy.
    var draft by remember(options.phrases) { mutableStateOf(saved) }
    // The draft is parsed with PhraseBook.fromText. After the caller stores the result, the new
    // phrases key makes remember replace the draft with PhraseBook.asText of the stored list.
    fun commit() { onChanged(options.copy(phrases = PhraseBook.fromText(draft))) }
    Text(stringResource(R.string.speech_phrases))
    // Focus callbacks also fire when the field first gains focus. The `draft != saved` check stops
    // a commit when the text is unchanged.
    OutlinedTextField(
        value = draft,
        onValueChange = { draft = it },
        modifier =
            Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused && draft != saved) commit() },
        placeholder = { Text(stringResource(R.string.speech_phrases_hint)) },
        keyboardOptions =
            KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
        maxLines = 6,
        minLines = 3,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The button is disabled while the draft matches the saved text, so it never re-sends
        // identical phrases.
        TextButton(onClick = ::commit, enabled = draft != saved) { Text(stringResource(R.string.speech_save)) }
        // The draft is cleared locally as well as committed. If the list was already empty, the
        // remember key does not change and no reseed would clear the text.
        TextButton(
            onClick = {
                draft = ""
                onChanged(options.copy(phrases = emptyList()))
            }
        ) { Text(stringResource(R.string.speech_clear)) }
    }
    // builtinCount is only passed in as the format argument of the hint.
    Text(stringResource(R.string.speech_builtin_hint, builtinCount))

    HorizontalDivider()

    // Slider values are local drafts, reseeded from the options and committed when a drag finishes.
    var minDraft by remember(options.speechMinSeconds) { mutableStateOf(options.speechMinSeconds) }
    var maxDraft by remember(options.speechMaxSeconds) { mutableStateOf(options.speechMaxSeconds) }
    var durationDraft by remember(options.speechSeconds) { mutableStateOf(options.speechSeconds) }
    // Dragging updates only the local draft. onChanged fires once, when the drag finishes, with
    // the final draft value.
    SettingSlider(
        R.string.speech_interval_min,
        secondsText(minDraft),
        minDraft,
        PetOptions.MIN_SECONDS..PetOptions.MAX_SECONDS,
        { minDraft = it },
        { onChanged(options.copy(speechMinSeconds = minDraft)) },
    )
    SettingSlider(
        R.string.speech_interval_max,
        secondsText(maxDraft),
        maxDraft,
        PetOptions.MIN_SECONDS..PetOptions.MAX_SECONDS,
        { maxDraft = it },
        { onChanged(options.copy(speechMaxSeconds = maxDraft)) },
    )
    // Duration uses its own MIN_SPEECH_SECONDS..MAX_SPEECH_SECONDS range and is formatted with
    // durationText instead of secondsText.
    SettingSlider(
        R.string.speech_duration,
        durationText(durationDraft),
        durationDraft,
        PetOptions.MIN_SPEECH_SECONDS..PetOptions.MAX_SPEECH_SECONDS,
        { durationDraft = it },
        { onChanged(options.copy(speechSeconds = durationDraft)) },
    )
    Text(stringResource(R.string.speech_interval_hint))
}
