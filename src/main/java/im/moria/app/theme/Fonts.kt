/*
 * The font families the theme loads and the monospace styles it derives from them.
 */
package im.moria.app.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/** The bundled families: body text, titles, monospace, and the Arabic-script family. */
data class MoriaFonts(
    val text: FontFamily,
    val title: FontFamily,
    val mono: FontFamily,
    val arabic: FontFamily,
)

/** Monospace styles at three sizes: notation 11 sp, dossier 12 sp, card 14 sp. */
data class MoriaMono(
    val notation: TextStyle,
    val dossier: TextStyle,
    val card: TextStyle,
    val family: FontFamily,
) {
    /** Meta lines (status, who sent, from where). */
    val meta: TextStyle get() = notation
    /** Raw content shown for a check, such as an approval's preview. */
    val detail: TextStyle get() = dossier
}
