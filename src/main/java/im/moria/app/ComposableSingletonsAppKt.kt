/*
 * Holds four fixed composable lambdas in one object, each created once and returned as the same
 * instance by its getter. One renders a navigation Route inside an animated-content scope. The
 * other three supply two RowScope button labels and the message asking to send a report after an
 * unexpected close.
 */
package im.moria.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.moria.app.nav.Route

internal object `ComposableSingletons$AppKt` {
  /**
   * Takes the Route being shown and passes it unchanged to Screen.
   */
  private var `lambda$988928806`: @Composable AnimatedContentScope.(Route) -> Unit = { r: Route ->
    Screen(r)
  }
  private var `lambda$_1771422077`: @Composable RowScope.() -> Unit = {
    Text("Send report\u2026")
  }
  private var `lambda$_932388415`: @Composable RowScope.() -> Unit = {
    Text("Not now")
  }
  private var `lambda$_1651134725`: @Composable () -> Unit = {
    Text("Moria closed unexpectedly last time. Send a report so we can fix it?")
  }

  internal fun `getLambda$988928806`(): @Composable AnimatedContentScope.(Route) -> Unit {
    return `lambda$988928806`
  }

  internal fun `getLambda$_1771422077`(): @Composable RowScope.() -> Unit {
    return `lambda$_1771422077`
  }

  internal fun `getLambda$_932388415`(): @Composable RowScope.() -> Unit {
    return `lambda$_932388415`
  }

  internal fun `getLambda$_1651134725`(): @Composable () -> Unit {
    return `lambda$_1651134725`
  }
}
