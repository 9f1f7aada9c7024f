package uz.clubtime.presentation.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Cookie
import androidx.compose.material.icons.filled.LocalDrink
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import uz.clubtime.core.theme.AppColorPalette

/** The buttons of a station card. */
enum class CardAction { START, RESUME, PAUSE, STOP, BAR, REMINDER, SESSION_CONTROLS, OPEN }

/** Each category's colour, by its icon key. */
fun categoryAccent(icon: String, colors: AppColorPalette): Color = when (icon) {
    "drink" -> colors.accent
    "snack" -> colors.paused
    else -> colors.muted
}

fun categoryIcon(icon: String): ImageVector = when (icon) {
    "drink" -> Icons.Filled.LocalDrink
    "snack" -> Icons.Filled.Cookie
    else -> Icons.Filled.Category
}

/** The colour at [level] percent opacity, for a light background behind it. */
fun tint(color: Color, level: Int): Color = color.copy(alpha = level / 100f)
