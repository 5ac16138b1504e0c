/*
 * Tests the person page, the invite screen and the add-people dialog against a FakeMoriaCore
 * holding demo data. show pushes a Person or Invite route over Home and renders whichever one is
 * on top. It provides a UriHandler that records opened links in opened instead of opening them.
 * dialog renders AddPeopleDialog alone, with no navigator. Several tests wrap the core in an
 * object that delegates to it and overrides one member. The override makes a call fail, refuse or
 * record its arguments, or it swaps in a state flow the test drives by hand. The test then checks
 * both the text shown and what the core's state holds.
 */
package im.moria.app.feature.people

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.LocalCore
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.model.ConversationKind
import im.moria.app.model.MyProfile
import im.moria.app.model.Role
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PeopleScreensTest {
    /**
     * Each test instance starts from the loaded demo data, read through ws.
     */
    private val fake = FakeMoriaCore().also { runBlocking { it.loadDemo() } }
    /**
     * A getter, so every read sees the latest workspace after an action has changed it.
     */
    private val ws get() = fake.state.value
    /**
     * first throws if no one has that name, which fails the test early.
     */
    private fun person(name: String) = ws.people.first { it.name == name }
    private fun chat(title: String) = ws.conversations.first { it.title == title }
    /**
     * Filled by the UriHandler in show; tests assert on it to see which links the screen opened.
     */
    private val opened = mutableListOf<String>()

    /** The person or invite screen under the app's theme and providers, pushed over Home. */
    private fun ComposeUiTest.show(route: Route, core: MoriaCore = fake): Navigator {
        val nav = Navigator(Route.Home).also { it.push(route) }
        val uris = object : UriHandler { override fun openUri(uri: String) { opened += uri } }
        setContent {
            MoriaTheme(dark = false) {
                CompositionLocalProvider(LocalCore provides core, LocalNav provides nav, LocalUriHandler provides uris) {
                    // Any other route renders nothing, so leaving the page shows as an empty
                    // screen and a changed nav.current.
                    when (val r = nav.current) {
                        is Route.Person -> PersonScreen(r.id)
                        is Route.Invite -> InviteScreen(r.conversationId)
                        else -> {}
                    }
                }
            }
        }
        return nav
    }

    /**
     * No LocalNav or UriHandler is provided, and both callbacks do nothing, so only the dialog's
     * own text and the core's state can be checked.
     */
    private fun ComposeUiTest.dialog(conversationId: String) = setContent {
        MoriaTheme(dark = false) {
            CompositionLocalProvider(LocalCore provides fake) { AddPeopleDialog(conversationId, onInvite = {}, onDismiss = {}) }
        }
    }

    /**
     * onNodeWithText fails if the text matches more than one node, so each label clicked through
     * this helper must be unique on screen.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsAProfileWithLinksAgentsAndChats() = runComposeUiTest {
        runBlocking {
            // The profile is set before the screen is composed, so the page renders these fields
            // from the start.
            fake.setProfile(MyProfile("Robin", about = "Builds the desktop app.", pronouns = "they/them", timeZone = "UTC",
                links = listOf("https://example.org/robin" to "Robin's site"), status = "On call"))
        }
        val nav = show(Route.Person(ws.me!!.id))
        onNodeWithText("Robin (you)").assertExists()
        // The time zone shows as local time, on the same line as the pronouns.
        onNodeWithText("they/them · local time", substring = true).assertExists()
        onNodeWithText("On call").assertExists()
        onNodeWithText("Builds the desktop app.").assertExists()
        click("Robin's site")
        // The link's label is clicked, and its address reaches LocalUriHandler and is recorded in
        // opened.
        assertEquals(listOf("https://example.org/robin"), opened)
        onNodeWithText("Design review").assertExists()
        // An agent listed on the profile opens that agent's detail route.
        click("Coder")
        assertEquals(Route.AgentDetail(ws.agents.first { it.name == "Coder" }.id), nav.current)
    }

    @Test fun editProfileIsOfferedOnYourOwnPage() = runComposeUiTest {
        val nav = show(Route.Person(ws.me!!.id))
        // There is no Message button on your own page.
        onNodeWithText("Message").assertDoesNotExist()
        click("Edit profile")
        assertEquals(Route.EditProfile, nav.current)
    }

    @Test fun messageOpensADirectChat() = runComposeUiTest {
        val sara = person("Sara")
        val nav = show(Route.Person(sara.id))
        click("Message")
        // Opening the direct chat finishes asynchronously, so the route is polled before the
        // conversation is looked up.
        waitUntil(timeoutMillis = 5_000) { nav.current is Route.Chat }
        val dm = ws.conversation((nav.current as Route.Chat).id)!!
        // The opened conversation is a Dm whose peerId is the person whose page it was.
        assertEquals(ConversationKind.Dm to sara.id, dm.kind to dm.peerId)
    }

    @Test fun anOwnerChangesARole() = runComposeUiTest {
        show(Route.Person(person("Sara").id))
        click("Admin")
        // The role change reaches the core asynchronously, so the person's role is polled until it
        // reads Admin.
        waitUntil(timeoutMillis = 5_000) { person("Sara").role == Role.Admin }
    }

    @Test fun aFailedRoleChangeSaysWhy() = runComposeUiTest {
        val refusing = object : MoriaCore by fake {
            // setRole throws; the screen shows the message after its own prefix.
            override suspend fun setRole(personId: String, role: Role) = error("Only an owner can change an owner.")
        }
        show(Route.Person(person("Sara").id), refusing)
        click("Admin")
        waitFor("Couldn't change the role. Only an owner can change an owner.")
        // The role is unchanged, because the override never forwarded the call.
        assertEquals(Role.Member, person("Sara").role)
    }

    @Test fun removesAPersonFromTheProjectAndLeaves() = runComposeUiTest {
        val sara = person("Sara")
        val nav = show(Route.Person(sara.id))
        // The first Remove opens a confirmation; its confirm button is the last node labelled
        // Remove.
        click("Remove")
        onNodeWithText("Remove Sara?").assertExists()
        onAllNodesWithText("Remove").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
        // Removal takes the person out of the people list and out of every conversation's
        // personIds.
        assertTrue(ws.people.none { it.id == sara.id } && ws.conversations.none { sara.id in it.personIds })
    }

    @Test fun aRefusedRemovalStaysOnThePageAndSaysWhy() = runComposeUiTest {
        val refusing = object : MoriaCore by fake {
            // removePerson returns a message instead of throwing; the screen shows that text and
            // stays on the page.
            override suspend fun removePerson(personId: String) = "Only the owner can remove people."
        }
        val nav = show(Route.Person(person("Sara").id), refusing)
        click("Remove")
        onAllNodesWithText("Remove").onLast().performClick()
        waitFor("Only the owner can remove people.")
        assertEquals(Route.Person(person("Sara").id), nav.current)
    }

    @Test fun addsAPersonToTwoChatsAtOnce() = runComposeUiTest {
        // createConversation returns the new chat's id; both chats start with no agents and no
        // picked people.
        val plans = runBlocking { fake.createConversation("Plans", emptyList(), emptyList()) }
        val launch = runBlocking { fake.createConversation("Launch", emptyList(), emptyList()) }
        val ali = person("Ali")
        show(Route.Person(ali.id))
        click("Plans"); click("Launch")
        // The button's label counts the ticked chats.
        click("Add to 2 chats")
        waitFor("Added Ali to 2 chats.")
        assertTrue(ali.id in ws.conversation(plans)!!.personIds && ali.id in ws.conversation(launch)!!.personIds)
        // A chat that was not ticked is left as it was.
        assertTrue(ali.id !in chat("Design review").personIds)
    }

    @Test fun onlyOwnersAndAdminsChangeTheRolesOfOthersWhoAreNotOwners() = runComposeUiTest {
        // A flow the test controls, so roles can change on screen without going through the core.
        val roles = MutableStateFlow(ws)
        // Rewrites both me and the matching entry in people, so the screen sees the same role for
        // the current user either way it reads it.
        fun viewAs(me: Role, sara: Role) = roles.tryEmit(ws.copy(
            me = ws.me!!.copy(role = me),
            people = ws.people.map { p -> if (p.isYou) p.copy(role = me) else if (p.name == "Sara") p.copy(role = sara) else p }))
        // Only state is replaced; every action still goes to the loaded core.
        val core = object : MoriaCore by fake { override val state = roles }
        val nav = show(Route.Person(person("Sara").id), core)
        // waitForIdle lets the screen recompose from the newly emitted state before the Role and
        // Remove labels are counted.
        fun offered(yes: Boolean) {
            waitForIdle()
            assertEquals(yes, onAllNodesWithText("Role").fetchSemanticsNodes().isNotEmpty())
            assertEquals(yes, onAllNodesWithText("Remove").fetchSemanticsNodes().isNotEmpty())
        }
        // With the demo roles, the controls are shown. Then, in order: an admin over an admin sees
        // them, an admin over an owner does not, a member over an observer does not, and an owner
        // on their own page does not.
        offered(true)
        viewAs(Role.Admin, Role.Admin); offered(true)
        viewAs(Role.Admin, Role.Owner); offered(false)
        viewAs(Role.Member, Role.Observer); offered(false)
        viewAs(Role.Owner, Role.Member)
        // Pushing the user's own page shows that no one gets these controls over themselves.
        nav.push(Route.Person(ws.me!!.id)); offered(false)
    }

    @Test fun addsPeopleFromTheProjectAndByUsername() = runComposeUiTest {
        val plans = runBlocking { fake.createConversation("Plans", emptyList(), emptyList()) }
        dialog(plans)
        // Each listed person has an add button known by its content description.
        onNodeWithContentDescription("Add Sara").performClick()
        waitFor("Added Sara.")
        // A leading @ and capitals are accepted; the offer and the result use the lowercased
        // @lena.
        onNodeWithText("Name or @username").performTextReplacement("@Lena")
        click("Add @lena by username")
        waitFor("Added @lena.")
        // The creator comes first, then the additions in the order they were made; nameOf also
        // resolves the person added by username.
        assertEquals(listOf("Robin", "Sara", "Lena"), ws.conversation(plans)!!.personIds.map { ws.nameOf(it) })
    }

    @Test fun theUsernameLookupSaysNotFoundThatsYouAndAlreadyHere() = runComposeUiTest {
        dialog(chat("Dev chat").id)
        // Three lookups, each followed by its expected message: an unknown username, the user's
        // own, and a person already in the chat.
        for ((typed, says) in listOf(
            "scout" to "No person with the username @scout. Agents are added under Agents.",
            "robin" to "That's you.",
            "sara" to "Sara is already here.",
        )) {
            onNodeWithText("Name or @username").performTextReplacement(typed)
            click("Add @$typed by username")
            waitFor(says)
        }
    }

    @Test fun makesAnInviteForTheChosenChatsAndShowsItsLinkAsQrCodeAndText() = runComposeUiTest {
        val dev = chat("Dev chat")
        var made: Role? = null
        val core = object : MoriaCore by fake {
            // Records the chosen role and passes the call through, so the link is still made by
            // the loaded core.
            override suspend fun createInvite(role: Role, conversationIds: List<String>) =
                fake.createInvite(role, conversationIds).also { made = role }
        }
        show(Route.Invite(dev.id), core)
        click("Observer")
        click("Design review")
        click("Make an invite")
        // Only the link's prefix is matched, because the rest differs for each invite.
        waitFor("https://invite.example/i/")
        onNodeWithContentDescription("QR code of the invite link").assertExists()
        onNodeWithText("Share").assertExists()
        // The invite covers the chat from the route, which is preselected, plus the one ticked;
        // the ids are compared as sets, so their order does not matter.
        assertEquals(Role.Observer to setOf(dev.id, chat("Design review").id), made to fake.lastInvite.toSet())
    }
}
