/*
 * Defines the app's light Material 3 theme. A gray and slate palette with a blue accent is mapped
 * onto color roles, a few default text styles are adjusted, and corner radii are set.
 * DismantleTheme applies all three through MaterialTheme.
 */
package com.velnoza.dismantlepdf

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In these ARGB literals, the leading FF byte makes each color fully opaque.
 */
val GrayBg = Color(0xFFF3F4F6)
val GrayCard = Color(0xFFFFFFFF)
val GrayLine = Color(0xFFE5E7EB)
val Slate = Color(0xFF1F2937)
val SlateSoft = Color(0xFF4B5563)
val SlateMuted = Color(0xFF9CA3AF)
val Accent = Color(0xFF2563EB)
val AccentSoft = Color(0xFFDBEAFE)
val Danger = Color(0xFFDC2626)

/**
 * Some roles share one color: AccentSoft fills both container roles, GrayBg serves background and
 * surfaceVariant, and GrayLine serves both outlines.
 */
private val Scheme =
    lightColorScheme(
        primary = Slate,
        onPrimary = Color.White,
        primaryContainer = AccentSoft,
        onPrimaryContainer = Slate,
        secondary = Accent,
        onSecondary = Color.White,
        secondaryContainer = AccentSoft,
        onSecondaryContainer = Slate,
        background = GrayBg,
        onBackground = Slate,
        surface = GrayCard,
        onSurface = Slate,
        surfaceVariant = GrayBg,
        onSurfaceVariant = SlateSoft,
        error = Danger,
        onError = Color.White,
        outline = GrayLine,
        outlineVariant = GrayLine,
    )

/**
 * Starts from the Material defaults and overrides only four styles. Every other style, and every
 * property not passed to copy, keeps its default.
 */
private val Type =
    Typography().let {
        it.copy(
            titleLarge = it.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontSize = 20.sp),
            titleMedium = it.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            bodyMedium = it.bodyMedium.copy(color = SlateSoft),
            labelSmall = it.labelSmall.copy(color = SlateMuted),
        )
    }

/**
 * Only small, medium and large are set. The other shape sizes keep their Material defaults.
 */
private val Shape =
    Shapes(
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
    )

/**
 * Content inside this wrapper reads these colors, styles and shapes from MaterialTheme. Content
 * outside it gets the Material defaults.
 */
@Composable
fun DismantleTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, typography = Type, shapes = Shape, content = content)
}
