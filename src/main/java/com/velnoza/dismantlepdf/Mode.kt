/*
 * Interaction modes, from plain viewing to signature placement, text editing and form filling.
 */
package com.velnoza.dismantlepdf

enum class Mode { View, PlaceSignature, EditText, FormText, FormCheck }
