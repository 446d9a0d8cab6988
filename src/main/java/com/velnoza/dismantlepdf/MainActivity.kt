/*
 * The app's only activity. It creates one AppState and shows, inside DismantleTheme, the screen
 * that AppState.screen names. Every message put in state.message is shown as a toast and then
 * cleared, so the same text can be shown again later.
 */
package com.velnoza.dismantlepdf

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    lateinit var state: AppState
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        state = AppState(applicationContext)
        setContent {
            DismantleTheme {
                Surface(Modifier.fillMaxSize(), color = GrayBg) {
                    when (state.screen) {
                        Screen.Home -> HomeScreen(state)
                        Screen.Viewer -> ViewerScreen(state)
                        Screen.Signature -> SignatureScreen(state)
                        Screen.Pages -> PagesScreen(state)
                        Screen.Form -> FormScreen(state)
                    }
                }
                state.message?.let { text ->
                    LaunchedEffect(text) {
                        Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
                        state.message = null
                    }
                }
            }
        }
    }
}
