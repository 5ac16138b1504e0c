/*
 * Tests saving the profile in two ways: through the settings screen that open shows, and by
 * calling saveProfile directly with one mutable state per argument. Both read the result back
 * through core.myProfile(). The screen test also checks that the workspace's me picks up the new
 * name, and the direct test checks which status expiry times are kept.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.model.MyProfile
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.nowMillis
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class EditProfileTest {
    @Test fun editProfileSavesNameStatusAndLink() = runComposeUiTest {
        val core = demo()
        val nav = open(core)
        // Edit switches the screen into its editable form.
        onNodeWithText("Edit").performClick()
        field("Name").performTextReplacement("Ada Lovelace")
        field("Status").performTextReplacement("Travelling")
        // Choosing 1 day sets the status to expire one day after the save.
        onNodeWithText("1 day").performClick()
        onAllNodesWithText("https://…")[0].performTextReplacement("https://ada.example")
        // Taken before Save is clicked, so it bounds the expiry from below.
        val before = System.currentTimeMillis()
        onNodeWithText("Save").performScrollTo().performClick()
        // Saving returns to Settings, which also marks that the save has finished.
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Settings }
        val p = core.myProfile()!!
        assertEquals("Ada Lovelace", p.name)
        assertEquals("Travelling", p.status)
        // The expiry minus before must be one day (86,400,000 ms), plus up to 60 seconds of slack
        // for the time between before and the save.
        assertTrue(p.statusUntil!! - before in 86_400_000L..86_460_000L)
        // A link typed without a label is stored with a null label.
        assertEquals(listOf("https://ada.example" to null), p.links)
        assertEquals("Ada Lovelace", core.state.value.me?.name)
    }

    /**
     * Runs without any UI; saveProfile is called directly.
     */
    @Test fun statusExpiryAlreadyPastIsNotKept() = runBlocking {
        val core = demo()
        suspend fun saveKeeping(until: Long): Long? {
            // Each argument gets its own fresh state holding v.
            fun <T> s(v: T) = mutableStateOf(v)
            val start = MyProfile("Ada", status = "Away", statusUntil = until)
            // Between calls only start's statusUntil changes; every other argument is rebuilt the
            // same way.
            saveProfile(start, s(false), s(null), s("Away"), s(-1), core, s("Ada"), s(""), s(""), s(false),
                s(listOf("", "", "")), s(null), s(true), Navigator(Route.Settings))
            return core.myProfile()!!.statusUntil
        }
        val later = nowMillis() + 3_600_000
        // An expiry one hour ahead is kept exactly.
        assertEquals(later, saveKeeping(later))
        // An expiry one second in the past is saved as null.
        assertNull(saveKeeping(nowMillis() - 1_000))
    }

}
