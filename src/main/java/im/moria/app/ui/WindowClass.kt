/*
 * Window size classes. App measures the window and provides its class, so screens can lay out
 * for a narrow window or show two panes on a wide one.
 */
package im.moria.app.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class WindowClass {
    Compact, Medium, Expanded;

    companion object {
        /** Under 600 dp is Compact, under 840 dp Medium, wider Expanded. */
        fun of(width: Dp): WindowClass = when {
            width < 600.dp -> Compact
            width < 840.dp -> Medium
            else -> Expanded
        }
    }
}

/** The class of the window being drawn; Compact outside App. */
val LocalWindowClass: ProvidableCompositionLocal<WindowClass> = staticCompositionLocalOf { WindowClass.Compact }
