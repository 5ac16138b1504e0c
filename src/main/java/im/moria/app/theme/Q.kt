/*
 * Exposes the current theme colors and mono style to composables through two read-only getters.
 */
package im.moria.app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Short accessor (`Q.colors` / `Q.mono`) that reads the theme's
 * CompositionLocals.
 */
object Q {
    val colors: MoriaColors
        @Composable @ReadOnlyComposable get() = LocalMoriaColors.current

    val mono: MoriaMono
        @Composable @ReadOnlyComposable get() = LocalMoriaMono.current
}
