package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * An enrollment token: an opaque `token` plus a free-text human `instruction`.
 *
 * `token` and `instruction` are required; `expiresInMinutes` defaults to 15
 * when absent.
 */
@Serializable
data class EnrollmentTokenDto(
    val token: String,
    val instruction: String,
    val expiresInMinutes: Int = 15,
)
