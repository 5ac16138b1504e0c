package im.moria.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.theme.MoriaTheme
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ThemeTest {
    @Test
    fun themeLoadsTheBundledFonts() = runComposeUiTest {
        // Each of the twelve files is read from the class path; a missing one fails the theme.
        setContent { MoriaTheme(dark = true) { QTopBar("سلام", subtitle = "Moria") } }
        onNodeWithText("سلام").assertIsDisplayed()
    }
}
