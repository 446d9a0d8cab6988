package com.velnoza.dismantlepdf

/**
 * Posizione e dimensione di una firma in attesa di applicazione.
 */
data class PendingSig(
    val page: Int, val x: Float, val y: Float, val width: Float, val ratio: Float,
)
