package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * Enrollment details sent by the host. Only `id` and `proposedName` are
 * required; every other field falls back to its default when absent.
 */
@Serializable
data class EnrollmentDto(
    val id: String,
    val proposedName: String,
    /** The connecting AI application; `"Other"` when not given. */
    val app: String = "Other",
    val model: String = "",
    val egress: String = "ThirdParty",
    val egressVendor: String? = null,
    /** The machine the host reports for this client. */
    val machine: String = "",
    val tools: List<String> = emptyList(),
    val sideEffects: List<String> = emptyList(),
    /** The match code words shown for verification. */
    val matchCode: List<String> = emptyList(),
)
