/*
 * Closed set of app screens. AppState.screen holds the one shown, and close resets it to Home.
 */
package com.velnoza.dismantlepdf

sealed class Screen {
    data object Home : Screen()
    data object Viewer : Screen()
    data object Signature : Screen()
    data object Pages : Screen()
    data object Form : Screen()
}
