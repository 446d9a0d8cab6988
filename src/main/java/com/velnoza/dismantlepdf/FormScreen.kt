/*
 * Shows the PDF's form fields for editing, reading them from the engine once per revision and
 * writing every edit straight back through the engine. Text fields get a single-line editor with
 * an optional length counter, and every other kind becomes an on/off switch driven by
 * FormFieldToggle. Each successful write calls state.touch(). On the way back to the viewer,
 * revision is bumped if state.dirty is set, so anything keyed on it recomputes.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Compila i campi AcroForm del PDF, o offre un ramo dedicato per i moduli senza campi.
@Composable
fun FormScreen(state: AppState) {
    val engine = state.engine
    // Without an engine there is nothing to read, so the screen switches to Home during
    // composition and draws nothing.
    if (engine == null) {
        state.screen = Screen.Home
        return
    }
    // The list is keyed on revision, and edits here never change revision, so the fields are not
    // re-read while typing. A failing read yields an empty list, which shows the no-fields
    // message.
    val fields = remember(state.revision) { runCatching { engine.formFields() }.getOrDefault(emptyList()) }
    Column(Modifier.fillMaxSize()) {
        // The subtitle counts fields, for example "3 campi". The back button bumps revision only
        // when state is dirty, so an unedited visit triggers no reload.
        TopBar("Campi modulo", if (fields.isEmpty()) "Nessun campo compilabile in questo PDF" else "${fields.size} campi",
            navigation = { IconButton({ if (state.dirty) state.revision++; state.screen = Screen.Viewer }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } })
        if (fields.isEmpty()) {
            Box(Modifier.fillMaxSize().background(GrayBg).padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Questo PDF non ha campi AcroForm. Per i moduli \"finti\" (solo righe stampate) usa Correggi per scrivere sopra la riga.", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().background(GrayBg), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The key is page plus index, so each card keeps its own remembered editor state
                // when the list recomposes.
                items(fields, key = { "${it.page}-${it.index}" }) { info ->
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), elevation = CardDefaults.cardElevation(2.dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(info.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                            if (info.kind == "text") {
                                // The local text is updated after the engine write. If
                                // setFieldValue throws, the error is shown as a message, touch is
                                // skipped, and the field keeps the stored text.
                                var v by remember(info.index) { mutableStateOf(info.value) }
                                OutlinedTextField(v, {
                                    runCatching { engine.setFieldValue(info, it); v = it; state.touch() }
                                        .onFailure { state.message = "Errore: ${it.message}" } }, Modifier.fillMaxWidth(), singleLine = true)
                                // The counter is only displayed and does not limit input. For
                                // example, 7 characters with maxLength 10 shows "7/10".
                                if (info.maxLength > 0) Text("${v.length}/${info.maxLength}", style = MaterialTheme.typography.labelSmall)
                            } else {
                                // checkbox
                                val c = remember(info.index) { mutableStateOf(info.value == "1" || info.value.lowercase() == "yes" || info.value.lowercase() == "on") }
                                // The switch starts on when the stored value is "1", or "yes" or
                                // "on" in any letter case. Any other value, including an empty
                                // one, starts it off.
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Switch(c.value, FormFieldToggle(this, c, engine, info, state))
                                    Spacer(Modifier.width(8.dp)); Text(if (c.value) "Sì" else "No", style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
