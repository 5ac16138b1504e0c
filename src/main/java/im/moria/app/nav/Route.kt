/*
 * Every place the app can show, with the arguments each one needs. Routes are values: two routes
 * with the same arguments are equal, which is what the navigator and the route cross-fade key on.
 */
package im.moria.app.nav

/** One screen of the app and its arguments. */
sealed interface Route {
    /**
     * True for the screens about one item (a chat, a person, an agent...). On an Expanded window
     * they are shown beside Home instead of over it, and [Navigator.open] swaps them in place.
     */
    val isDetail: Boolean get() = false

    data object Onboarding : Route
    data object Home : Route
    data class Chat(val id: String) : Route { override val isDetail: Boolean get() = true }
    data class Thread(val id: String, val root: String) : Route { override val isDetail: Boolean get() = true }
    data class ChatMembers(val id: String) : Route { override val isDetail: Boolean get() = true }
    data class GroupInstructions(val id: String) : Route { override val isDetail: Boolean get() = true }
    data class AgentDetail(val id: String) : Route { override val isDetail: Boolean get() = true }
    data class Person(val id: String) : Route { override val isDetail: Boolean get() = true }
    data object ConnectAgent : Route
    data class ReviewEnrollment(val id: String) : Route { override val isDetail: Boolean get() = true }
    /** Null invites to the project without adding to a chat. */
    data class Invite(val conversationId: String?) : Route
    data object NewChat : Route
    data object Settings : Route
    data class Computer(val id: String) : Route
    data object JoinProject : Route
    data object About : Route
    /** The code comes from a device link; without one the screen scans for it. */
    data class AddDevice(val code: String? = null) : Route
    data object Passkeys : Route
    data object NewRecoveryKey : Route
    data object EditProfile : Route
    data class ReportProblem(val afterCrash: Boolean = false) : Route
    data object BetaRequest : Route
}
