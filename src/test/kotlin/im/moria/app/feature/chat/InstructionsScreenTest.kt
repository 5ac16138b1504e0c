/*
 * Tests the group instructions editor for the demo's Dev chat: its versions, per-agent sections,
 * the 2,000 character limit, the refusal of a save made on an old version, and admin-only editing.
 * A demo-loaded fake is held in a field and read back through stored(). To play another editor,
 * tests call setGroupInstructions on it directly while the screen is open. instructions() renders
 * the screen with a navigator holding Home and then the instructions route. A custom core can be
 * passed to change what the screen sees.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class InstructionsScreenTest {
    private val fake = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
    private val dev = fake.state.value.conversations.first { it.title == "Dev chat" }
    private val reviewer = fake.state.value.agents.first { it.name == "Reviewer" }
    /**
     * Both !! throw if the chat is gone or has no instructions. The demo starts it at version 2.
     */
    private fun stored() = fake.state.value.conversation(dev.id)!!.instructions!!

    /** The instructions screen under the app's theme and providers. */
    private fun ComposeUiTest.instructions(core: MoriaCore = fake) {
        val nav = Navigator(Route.Home).also { it.push(Route.GroupInstructions(dev.id)) }
        setContent {
            MoriaTheme(dark = false) {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav) { GroupInstructionsScreen(dev.id) }
            }
        }
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun editsASectionAndSavesANewVersion() = runComposeUiTest {
        instructions()
        onNodeWithText("v2 by You", substring = true).assertExists()
        // The field labelled For Reviewer is that agent's section. It is saved under the agent's
        // id together with its name.
        onNodeWithText("For Reviewer").performScrollTo().performTextInput("Flag risky diffs.")
        onNodeWithText("Save").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { stored().version == 3 }
        assertEquals("Flag risky diffs.", stored().sections[reviewer.id]?.text)
        assertEquals("Reviewer", stored().sections[reviewer.id]?.name)
        waitFor("v3 (current) · You")
    }

    @Test fun historyRowsOpenAndStayOpenWhenAVersionArrives() = runComposeUiTest {
        instructions()
        waitFor("v1 · You")
        onNodeWithText("v1 · You").performScrollTo().performClick()
        onNodeWithText("Answer in English. Keep replies short.").assertExists()
        // Another save based on version 2 lands while the history row is open. The new v3 must not
        // collapse it.
        runBlocking { fake.setGroupInstructions(dev.id, "Be brief.", emptyMap(), 2) }
        waitFor("v3 (current)")
        onNodeWithText("Answer in English. Keep replies short.").assertExists()
    }

    // Rules

    @Test fun moreThanTwoThousandCharactersCannotBeSaved() = runComposeUiTest {
        instructions()
        // Total counted characters are the main text plus every section. Typing 2000 - before + 1
        // brings the total to 2,001: with 80 already present, 1,921 x are typed.
        val before = stored().text.length + stored().sections.values.sumOf { it.text.length }
        onNodeWithText("For every agent").performScrollTo().performTextInput("x".repeat(2000 - before + 1))
        onNodeWithText("2,001 / 2,000").assertExists()
        onNodeWithText("That's more than 2,000 characters", substring = true).assertExists()
        onNodeWithText("Save").assertIsNotEnabled()
    }

    @Test fun aSaveOnAnOldVersionIsRefusedAndCanRestartFromTheNewOne() = runComposeUiTest {
        instructions()
        onNodeWithText("For every agent").performScrollTo().performTextInput(" Mine.")
        // The editor still holds unsaved text based on v2 when this newer version arrives, so its
        // own save is expected to be refused and the stored text stays Theirs.
        runBlocking { fake.setGroupInstructions(dev.id, "Theirs.", emptyMap(), 2) }
        waitFor("v3 (current)")
        onNodeWithText("Save").performScrollTo().performClick()
        waitFor("Someone changed the instructions meanwhile.")
        assertEquals("Theirs.", stored().text)
        // Restarting reloads the editor from the current version, so its text becomes Theirs.
        onNodeWithText("Start from v3").performClick()
        onNodeWithText("Theirs.").assertExists()
    }

    @Test fun onlyAdminsGetTheEditor() = runComposeUiTest {
        // Other calls go to the fake, but the state is a fixed snapshot with the admin flag
        // cleared for Dev chat only.
        instructions(object : MoriaCore by fake {
            override val state: StateFlow<WorkspaceState> = MutableStateFlow(fake.state.value.let { s ->
                s.copy(conversations = s.conversations.map { if (it.id == dev.id) it.copy(youAreAdmin = false) else it })
            })
        })
        onNodeWithText("Only admins can change these.").assertExists()
        assertTrue(onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty())
    }
}
