/*
 * Holds an integer token count and a string, serializable with kotlinx.serialization.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming them changes the format.
 */
@Serializable
data class BudgetDto(val tokens: Int, val per: String)
