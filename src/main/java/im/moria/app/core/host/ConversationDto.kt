/*
 * Carries a conversation or DM as it arrives over the wire and turns it into the app's
 * Conversation model, filling absent fields from the constructor defaults and converting nested
 * policy, budget and instructions DTOs into their model types.
 */
package im.moria.app.core.host

import im.moria.app.model.AgentBudget
import im.moria.app.model.ChatPolicy
import im.moria.app.model.Conversation
import im.moria.app.model.ConversationKind
import kotlinx.serialization.Serializable

/**
 * A conversation (group) or DM. `kind` is carried as its [ConversationKind] enum name; unknown
 * names map to [ConversationKind.Group]. `budgets` is keyed by agent id.
 */
@Serializable
data class ConversationDto(
    val id: String,
    val title: String,
    val personIds: List<String> = emptyList(),
    val agentIds: List<String> = emptyList(),
    val unread: Int = 0,
    val kind: String = "Group",
    val peerId: String? = null,
    val policy: PolicyDto? = null,
    val budgets: Map<String, BudgetDto> = emptyMap(),
    val ownedByYou: Boolean = false,
    val unreadMore: Boolean = false,
    /** The group-instructions policy, if one is set. */
    val instructions: InstructionsDto? = null,
    /** Whether the viewer is an admin of this group. Never true for DMs; for groups a missing
     *  value falls back to [ownedByYou]. */
    val youAreAdmin: Boolean? = null,
) {
    /**
     * The kind lookup is an exact, case-sensitive match on enum names, so "group" or an empty
     * string becomes Group. The admin rule tests the raw kind string "Dm": kind "Dm" with
     * youAreAdmin true still yields false, while kind "Group" with youAreAdmin null and ownedByYou
     * true yields true.
     */
    fun toModel() = Conversation(
        id = id,
        title = title,
        personIds = personIds,
        agentIds = agentIds,
        unread = unread,
        policy = policy?.let {
            // A missing policy stays null rather than a default ChatPolicy; each flag is copied
            // one to one.
            ChatPolicy(
                agentsMayAddressAgents = it.agentsMayAddressAgents,
                localOnlyAgents = it.localOnlyAgents,
                paused = it.paused,
                introduceToNewPeople = it.introduceToNewPeople,
            )
        },
        kind = ConversationKind.values().firstOrNull { it.name == kind } ?: ConversationKind.Group,
        peerId = peerId,
        budgets = budgets.mapValues { (_, b) ->
            AgentBudget(
                tokens = b.tokens,
                per = b.per,
            )
        },
        ownedByYou = ownedByYou,
        unreadMore = unreadMore,
        instructions = instructions?.toModel(),
        youAreAdmin = if (kind == "Dm") false else (youAreAdmin ?: ownedByYou),
    )
}
