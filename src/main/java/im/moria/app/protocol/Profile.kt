/*
 * Converts profile JSON to ProfileFields and back. readProfile is lenient per field. Only
 * unparsable text, a non-object, a version other than 1 or a bad rev rejects the whole profile.
 * Any other field that breaks its limit is simply left null. The photo check relies on the hashing
 * and base64 functions the caller passes in. encodeProfile writes keys in a fixed order and omits
 * null fields but enforces none of the read limits, so oversized values vanish when read back.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

val ContentTypeProfile: ContentTypeId = ContentTypeId("moria.im", "profile", 1, 0)

/** [sha256Hex] hashes the raw photo bytes; [decodeB64] turns base64 into bytes, or null if it can't. */
fun readProfile(
    text: String,
    sha256Hex: (ByteArray) -> String,
    decodeB64: (String) -> ByteArray?,
): ProfileFields? {
    val o = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: return null
    if (((o["v"] as? JsonPrimitive)?.longOrNull) != 1L) return null
    // rev must be an unquoted integer: "rev": "5" or 5.5 rejects the whole profile rather than
    // dropping one field.
    val rev = (o["rev"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
    // Missing, non-string or overlong values come back null, and the length is checked before any
    // trimming.
    val str = { k: String, max: Int ->
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.length <= max }
    }
    // The 200 limit applies to the raw text and the 64 limit applies after trimming, so "  Ann  "
    // becomes "Ann".
    val name = str("name", 200)?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 && !it.contains(CONTROL) }
    // Linkage: parse to normalized links or treat as absent.
    // Only read arrays with <= 3 entries; arrays longer are treated as absent (no truncation).
    val linksArr = o["links"] as? JsonArray
    val links = linksArr?.takeIf { it.size <= 3 }
        ?.mapNotNull { e ->
            val l = e as? JsonObject ?: return@mapNotNull null
            val url = (l["url"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.startsWith("https://") && it.length <= 300 } ?: return@mapNotNull null
            val label = (l["label"] as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.length <= 40 }  // no trim (spaces preserved)
            ProfileLink(url, label)
        }
    // A status without valid text is dropped whole, while an unparsable until just becomes null.
    val status = (o["status"] as? JsonObject)?.let { s ->
        ProfileStatus(
            text = (s["text"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.length <= 80 } ?: return@let null,
            until = (s["until"] as? JsonPrimitive)?.longOrNull,
        )
    }
    val photoEl = o["photo"]
    // Any failed check leaves photo null without setting photoRemoved, which only an explicit
    // "photo": null sets.
    val photo = (photoEl as? JsonObject)?.let { p ->
        val mime = (p["mime"] as? JsonPrimitive)?.contentOrNull
        val data = (p["data"] as? JsonPrimitive)?.contentOrNull
        val sha = (p["sha256"] as? JsonPrimitive)?.contentOrNull
        if (mime != "image/jpeg" || data == null || sha == null) return@let null
        val raw = decodeB64(data) ?: return@let null
        if (raw.size > MAX_AGENT_PHOTO_BYTES || sha256Hex(raw) != sha) return@let null // too big, or doesn't match its hash
        ProfilePhoto(mime, data, sha)
    }
    val about = str("about", 280)
    val pronouns = str("pronouns", 32)
    // Accepts "UTC" or "America/Argentina/Buenos_Aires" (up to three segments) and rejects
    // "America/New York".
    val tz = str("timeZone", 64)?.takeIf { ZONE.matches(it) }
    // Links are absent when missing, too long, or when every entry was dropped as invalid.
    // An explicit empty list ("links": []) is preserved.
    val linksOut = links?.takeIf { it.isNotEmpty() || linksArr?.isEmpty() == true }
    return ProfileFields(
        rev = rev, name = name, about = about, pronouns = pronouns, timeZone = tz,
        links = linksOut, status = status, photo = photo, photoRemoved = photoEl is JsonNull,
        public = (o["public"] as? JsonPrimitive)?.booleanOrNull,
    )
}

fun encodeProfile(p: ProfileFields): String {
    val m = LinkedHashMap<String, JsonElement>()
    m["v"] = JsonPrimitive(1)
    m["rev"] = JsonPrimitive(p.rev)
    p.name?.let { m["name"] = JsonPrimitive(it) }
    p.about?.let { m["about"] = JsonPrimitive(it) }
    p.pronouns?.let { m["pronouns"] = JsonPrimitive(it) }
    p.timeZone?.let { m["timeZone"] = JsonPrimitive(it) }
    p.links?.let { links ->
        m["links"] = JsonArray(links.map { l ->
            JsonObject(buildMap {
                put("url", JsonPrimitive(l.url))
                l.label?.let { put("label", JsonPrimitive(it)) }
            })
        })
    }
    p.status?.let { s -> m["status"] = JsonObject(buildMap { put("text", JsonPrimitive(s.text)); s.until?.let { put("until", JsonPrimitive(it)) } }) }
    p.photo?.let { ph -> m["photo"] = JsonObject(mapOf("mime" to JsonPrimitive(ph.mime), "data" to JsonPrimitive(ph.data), "sha256" to JsonPrimitive(ph.sha256))) }
       ?: run { if (p.photoRemoved) m["photo"] = JsonNull }
    p.public?.let { m["public"] = JsonPrimitive(it) }
    return JsonObject(m).toString()
}

/**
 * Matches C0 control characters and DEL, and is used to reject names containing them.
 */
private val CONTROL = Regex("[\\u0000-\\u001f\\u007f]")
private val ZONE = Regex("^[A-Za-z_]+(/[A-Za-z0-9_+-]+){0,2}$")

data class ProfileFields(
    val rev: Long,
    val name: String? = null,
    val about: String? = null,
    val pronouns: String? = null,
    val timeZone: String? = null,
    val links: List<ProfileLink>? = null,
    val status: ProfileStatus? = null,
    val photo: ProfilePhoto? = null,
    /** True when the document sets `"photo": null`. */
    val photoRemoved: Boolean = false,
    val public: Boolean? = null,
)

data class ProfileLink(val url: String, val label: String? = null)

data class ProfileStatus(val text: String, val until: Long? = null)

data class ProfilePhoto(val mime: String, val data: String, val sha256: String)
