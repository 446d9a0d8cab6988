/*
 * The start screen: the logo, the app name and the button that opens a PDF through the system
 * picker. A file that cannot be opened as a PDF ends in a message and the screen stays.
 */
package com.velnoza.dismantlepdf

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Only the picker's result callback reaches state.open; nothing else on this screen writes to the
 * shared state.
 */
@Composable
fun HomeScreen(state: AppState) {
    // A null uri means the user cancelled the picker.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // state.open may throw on any file the picker returns. The failure path calls
            // state.close first, then sets the message, which MainActivity shows as a toast. The
            // text is the fixed prefix plus the exception's message; if that message is null,
            // Kotlin string concatenation appends "null".
            runCatching { state.open(uri) }
                .onFailure { state.close(); state.message = "Impossibile aprire il PDF: " + it.message }
        }
    }
    // spacedBy with CenterVertically puts the children 16 dp apart and also centres the whole
    // group vertically on the screen.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo has a null contentDescription, so accessibility services skip it; the app name
        // below carries the meaning.
        Image(painterResource(R.drawable.logo), contentDescription = null, modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        Text("Apri un PDF per firmarlo, correggerlo, compilarne i campi o riordinarne le pagine.",
            style = MaterialTheme.typography.bodyMedium)
        // OpenDocument takes an array of MIME types, so only PDFs are offered. A file with a PDF
        // type that cannot be parsed is still handled by the runCatching above.
        Button(
            onClick = { pick.launch(arrayOf("application/pdf")) },
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(containerColor = Slate)
        ) {
            // The icon has a null description because the label beside it already names the
            // action.
            Icon(Icons.Outlined.FolderOpen, contentDescription = null)
            Text("Apri PDF", Modifier.padding(start = 8.dp))
        }
    }
}
