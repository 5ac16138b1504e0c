/*
 * Turns the serialized wire record of one agent into the app's Agent model. Every field except id
 * and name has a default, so a payload carrying only those two still decodes, and toModel is the
 * single step from decoded record to model. Enum-like strings are matched against enum names
 * exactly and case-sensitively.
 */
package im.moria.app.core.host

import im.moria.app.model.Agent
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.CommandAcl
import im.moria.app.model.DmFrom
import im.moria.app.model.Egress
import im.moria.app.model.Trust
import kotlinx.serialization.Serializable

/**
 * Wire form of one agent. Enum-like fields arrive as plain strings and are mapped onto the
 * model enums in [toModel], falling back to a default for unknown names.
 */
@Serializable
data class AgentDto(
    val id: String,
    val name: String,
    val description: String = "",
    val operatorId: String = "",
    val source: String = "AiApp",
    val runtime: String = "",
    val model: String = "",
    val egress: String = "ThirdParty",
    val egressVendor: String? = null,
    val tools: List<String> = emptyList(),
    val sideEffects: List<String> = emptyList(),
    val commandAcl: String = "OnlyOperator",
    val state: String = "Idle",
    val spentTodayUsd: Double = 0.0,
    val budgetUsd: Double = 0.0,
    val fingerprint: List<String> = emptyList(),
    val bio: String = "",
    val dmAllowed: Boolean = false,
    val skills: List<String> = emptyList(),
    val trust: String? = null,
    val operatorName: String? = null,
    val dm: String? = null,
    val photoUrl: String? = null,
    val photoSha256: String? = null,
) {
    /**
     * Builds the model field by field. Strings, numbers and lists are copied unchanged: no check
     * ties spentTodayUsd to budgetUsd, and egressVendor is kept even when egress falls back. For
     * example, source "aiapp" matches no AgentSource name because the case differs, so it becomes
     * AgentSource.AiApp.
     */
    fun toModel(): Agent {
        // The photo URL and its hash are only passed on as a pair; either one alone is dropped.
        val bothPhotos = photoUrl != null && photoSha256 != null
        // The trust and dm strings, which may be null when the payload omits them, are converted
        // by trustOf and DmFrom.of rather than by a name lookup.
        return Agent(
            id = id,
            name = name,
            description = description,
            operatorId = operatorId,
            source = AgentSource.values().firstOrNull { it.name == source } ?: AgentSource.AiApp,
            runtime = runtime,
            model = model,
            egress = Egress.values().firstOrNull { it.name == egress } ?: Egress.ThirdParty,
            egressVendor = egressVendor,
            tools = tools,
            sideEffects = sideEffects,
            commandAcl = CommandAcl.values().firstOrNull { it.name == commandAcl } ?: CommandAcl.OnlyOperator,
            state = AgentState.values().firstOrNull { it.name == state } ?: AgentState.Idle,
            spentTodayUsd = spentTodayUsd,
            budgetUsd = budgetUsd,
            fingerprint = fingerprint,
            bio = bio,
            dmAllowed = dmAllowed,
            skills = skills,
            trust = trustOf(trust),
            operatorName = operatorName,
            dmFrom = DmFrom.of(dm),
            photoUrl = if (bothPhotos) photoUrl else null,
            photoSha256 = if (bothPhotos) photoSha256 else null,
        )
    }
}

/** The Trust named [s] (Verified, AgentOnly, Unsigned, Invalid); null or an unknown name gives null. */
fun trustOf(s: String?): Trust? = Trust.values().firstOrNull { it.name == s }
