/*
 * Holds the single light palette and text styles the screens use, reached through AppTheme. Each
 * station state has its own colour: free, active and paused.
 */
package uz.clubtime.core.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The colours of the screens: one light palette, each state of a station its own colour. */
data class AppColorPalette(
    val background: Color = Color(0xFFF4F5F7),
    val surface: Color = Color(0xFFFFFFFF),
    val surface2: Color = Color(0xFFECEEF2),
    val text: Color = Color(0xFF1B1D22),
    val text2: Color = Color(0xFF5B6070),
    val muted: Color = Color(0xFF8A90A0),
    val hairline1: Color = Color(0xFFDADDE3),
    val free: Color = Color(0xFF1E8E4E),
    val active: Color = Color(0xFF1565C0),
    val paused: Color = Color(0xFFE08A00),
    val accent: Color = Color(0xFF00838F),
    val danger: Color = Color(0xFFC62828),
)

/**
 * Three text styles, two of them 15 sp; mono suits aligned figures.
 */
data class AppTypography(
    val bodyStrong: TextStyle = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
    val caption: TextStyle = TextStyle(fontSize = 12.sp),
    val mono: TextStyle = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace),
)

/**
 * One shared instance of each; MainWindow maps active, background and surface into the Material
 * colour scheme.
 */
object AppTheme {
    val colors = AppColorPalette()
    val type = AppTypography()
}
