/*
 * Wraps a decoded JSON object and reads fields by JSON type, giving null when a field is missing
 * or has the wrong type. Two bodies are equal exactly when their JSON trees are equal.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** A decoded signed body with typed accessors. Strings are only read from JSON strings and numbers
 *  only from non-string primitives. */
class Body(val fields: JsonObject) {
    fun str(k: String): String? = (fields[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    /**
     * A numeric string such as "5" gives null here, and so does a boolean literal, because it is
     * non-string but does not parse as a double.
     */
    fun num(k: String): Double? = (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
    /**
     * Gives null for fractional or out-of-range numbers such as 1.5 or 3000000000, since the
     * content must parse as an Int.
     */
    fun int(k: String): Int? = (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    fun long(k: String): Long? = (fields[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
    /** Read through [num], so any number the validators accept gives a value (a fraction is truncated). */
    fun numAsInt(k: String): Int? = num(k)?.toInt()
    fun numAsLong(k: String): Long? = num(k)?.toLong()
    fun obj(k: String): JsonObject? = fields[k] as? JsonObject
    // Non-string items become "\u0000" so the list keeps its length.
    fun strList(k: String): List<String>? =
        (fields[k] as? JsonArray)?.map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: "\u0000" }
    /**
     * Null when "v" is absent or sent as a string.
     */
    val v: Int? get() = int("v")
    val kind: String? get() = str("kind")

    // Identity is the field map (the decoded tree).
    override fun equals(other: Any?) = other is Body && other.fields == fields
    override fun hashCode() = fields.hashCode()
    override fun toString() = fields.toString()
}
