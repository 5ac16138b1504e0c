/*
 * Decodes a quick-reply option from a JSON object and never fails: a null object, or an id or
 * label that is not a string, yields an empty string.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A quick-reply choice. `recommended` may be null; unknown fields are ignored when decoding. */
data class QuickOption(val id: String, val label: String, val recommended: Boolean? = null) {
    companion object {
        fun decode(ob: JsonObject?): QuickOption = QuickOption(
            id = (ob?.get("id") as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "",
            label = (ob?.get("label") as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "",
            recommended = ob?.get("recommended")?.let { (it as? JsonPrimitive)?.let { p -> !p.isString && p.content == "true" } ?: false },
        )
    }
}
