package com.velnoza.dismantlepdf

/** Rettangolo trascinato su una pagina. */
data class DragRect(val page: Int, val x0: Float, val y0: Float, val x1: Float, val y1: Float)
