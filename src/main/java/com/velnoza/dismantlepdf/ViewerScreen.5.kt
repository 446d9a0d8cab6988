/*
 * A dialog edits the text of one line and returns the new string through onConfirm. It also shows
 * the line's font name and size. When PdfEngine.isStandard14 rejects the font, it adds a
 * substitution notice and a button that calls onSearchFont.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EditLineDialog(
    line: TextLineInfo,
    onDismiss: () -> Unit,
    onSearchFont: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Edits stay in this local state, and nothing leaves the dialog until confirm hands over the
    // final string.
    var text by remember { mutableStateOf(line.text) }
    val standard = PdfEngine.isStandard14(line.fontName)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Modifica riga") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Testo") },
                    singleLine = true
                )
                // The one-decimal format rounds the size, so 11.96 shows as 12.0. The decimal
                // separator follows the default locale.
                Text("Font nativo: ${line.fontName}  ·  ${"%.1f".format(line.fontSize)} pt",
                    style = MaterialTheme.typography.bodyMedium)
                // Non-standard fonts get a substitute; offer to look for the original on the device
                if (!standard) {
                    Text("Il font non è disponibile sul dispositivo: verrà usato un sostituto con metriche compatibili.",
                        style = MaterialTheme.typography.bodyMedium)
                    // Only the callback runs here, and the dialog itself stays open.
                    TextButton(onClick = onSearchFont) { Text("Cerca ${line.fontName} nel telefono") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("Invia") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annulla") } }
    )
}
