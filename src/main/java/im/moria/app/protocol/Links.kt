/*
 * Validates and parses a structured JSON links array, finds https URLs inline in free text, and
 * merges both into one capped, de-duplicated list of Link values. Every path goes through
 * isLinkUrl, which checks scheme, length, characters and the host part. Text scanning first takes
 * broad candidates with CANDIDATE_RE, trims trailing sentence punctuation with trimTail, then
 * re-checks each one with isLinkUrl. Labels for inline URLs come from the text just before the
 * match on the same line.
 */
package im.moria.app.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * Link fields on posts/DMs: validation and parsing of a structured `links` array, plus
 * detection of inline https URLs in text.
 */

const val MAX_LINKS = 8
const val MAX_LINK_LABEL = 60
const val MAX_URL = 2048

// https only; host made of dot-separated labels (at least two) with an optional numeric port.
// Group 1 is the host, group 2 the port. A URL without a host (https:///path) is not a link.
private val HOST_LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?"
/**
 * Example: "Ex.com:8443" matches with group 1 "Ex.com" and group 2 "8443", while "localhost" fails
 * because the host needs at least two labels.
 */
private val AUTHORITY_RE = Regex("^($HOST_LABEL(?:\\.$HOST_LABEL)+)(?::([0-9]{1,5}))?$")

// Printable ASCII characters that are still rejected in a link URL.
private const val BAD_CHARS = "<>\"`\\{}|^"

// A link candidate: https:// followed by printable-ASCII non-space chars, minus " < > and `.
private val CANDIDATE_RE = Regex("https://[\\x21\\x23-\\x3b\\x3d\\x3f-\\x5f\\x61-\\x7e]+")

// Trailing punctuation a sentence puts after a URL, trimmed for display/linking.
private const val TRAIL = ".,;:!?'*_"

private fun authority(url: String): String {
    val rest = url.substring("https://".length)
    val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
    return if (end < 0) rest else rest.substring(0, end)
}

/** True when [url] is a valid link URL. */
fun isLinkUrl(url: String?): Boolean {
    if (url == null || !url.startsWith("https://") || url.length > MAX_URL) return false
    // Rejects spaces, control characters and non-ASCII characters, so a host with non-ASCII
    // letters only passes if it is already punycoded.
    if (url.any { it.code !in 0x21..0x7E || it in BAD_CHARS }) return false
    return AUTHORITY_RE.matches(authority(url))
}

/** Display/icon host of a valid link URL (lowercased `host` or `host:port`), null if invalid. */
fun linkHost(url: String): String? {
    if (!isLinkUrl(url)) return null
    // The !! cannot throw, because isLinkUrl just matched the same authority against the same
    // regex.
    val m = AUTHORITY_RE.matchEntire(authority(url))!!
    val port = m.groupValues[2]
    return m.groupValues[1].lowercase() + if (port.isNotEmpty()) ":$port" else ""
}

// A label is 1..MAX_LINK_LABEL chars with no control characters.
private fun isLabel(s: String?): Boolean =
    s != null && s.length in 1..MAX_LINK_LABEL && s.none { it < ' ' || it == '\u007f' }

/** Validation problems for a `links` array value, as human-readable clauses (empty = valid). */
fun validateLinks(el: JsonElement?): List<String> {
    val arr = el as? JsonArray
    // Null, a non-array and an empty array all produce this one message, and no entries are
    // inspected.
    if (arr == null || arr.size !in 1..MAX_LINKS) return listOf("links must be 1..$MAX_LINKS entries")
    val out = mutableListOf<String>()
    val seen = HashSet<String>()
    for (l in arr) {
        val o = l as? JsonObject
        if (o == null) { out.add("a link must be an object"); continue }
        val lu = o["url"]
        val s = if (lu is JsonPrimitive && lu.isString) lu.content else null
        if (!isLinkUrl(s)) out.add("link url must be https with a host") else if (!seen.add(s!!)) out.add("link urls must be unique")
        val lb = o["label"]
        // A label may be absent, but a present non-string label, including JSON null, is reported.
        if (lb != null) {
            val lbl = if (lb is JsonPrimitive && lb.isString) lb.content else null
            if (!isLabel(lbl)) out.add("link label must be 1..$MAX_LINK_LABEL chars on one line")
        }
    }
    return out
}

/** Parse a valid `links` array into [Link]s; null when any entry is invalid or missing. */
fun parseLinks(el: JsonElement?): List<Link>? {
    if (validateLinks(el).isNotEmpty()) return null
    // The casts hold only because validation passed, which guarantees an array of objects, each
    // with a string url.
    return (el as JsonArray).map { item ->
        val o = item as JsonObject
        val url = (o["url"] as JsonPrimitive).content
        val label = (o["label"] as? JsonPrimitive)?.content
        Link(url, label)
    }
}

private fun trimTail(s: String): String {
    var c = s
    while (c.isNotEmpty()) {
        when (c.last()) {
            in TRAIL -> { c = c.dropLast(1); continue }
            ')' -> if (c.count { it == ')' } > c.count { it == '(' }) { c = c.dropLast(1); continue }
            ']' -> if (c.count { it == ']' } > c.count { it == '[' }) { c = c.dropLast(1); continue }
        }
        break
    }
    return c
}

private fun labelBefore(text: String, start: Int): String? {
    // lastIndexOf gives -1 when there is no earlier newline, so the line starts at 0.
    val lineStart = text.lastIndexOf('\n', start - 1) + 1
    val before = text.substring(lineStart, start)
    if (before.endsWith("](")) {
        val close = before.length - 2
        val open = if (close >= 1) before.lastIndexOf('[', close - 1) else -1
        if (open >= 0) {
            val l = before.substring(open + 1, close).trim()
            if (isLabel(l)) return l
        }
    }
    var t = before.trim()
    if (!t.endsWith(":")) return null
    t = t.dropLast(1).trim()
    for (p in listOf("- ", "* ", "• ")) {
        if (t.startsWith(p)) { t = t.substring(p.length).trim(); break }
    }
    return if (isLabel(t) && !t.contains("https://")) t else null
}

/** Valid link URLs found inline in [text], in order, taking a `Label:`/`[Label](`/`- Label:` prefix as the label. */
fun linksIn(text: String?): List<Link> {
    if (text.isNullOrEmpty()) return emptyList()
    val out = mutableListOf<Link>()
    for (m in CANDIDATE_RE.findAll(text)) {
        // Stops at MAX_LINKS valid links. For a repeated URL, the first occurrence and its label
        // are kept.
        if (out.size >= MAX_LINKS) break
        val url = trimTail(m.value)
        if (!isLinkUrl(url)) continue
        if (out.any { it.url == url }) continue
        out.add(Link(url, labelBefore(text, m.range.first)))
    }
    return out
}

/** Inline link URLs as `(character range -> url)` in [text]. */
fun linkRanges(text: String): List<Pair<IntRange, String>> =
    CANDIDATE_RE.findAll(text).mapNotNull { m ->
        val url = trimTail(m.value)
        // The range covers only the trimmed URL, so trailing punctuation stays outside it. Unlike
        // linksIn, this result has no cap and no de-duplication.
        if (isLinkUrl(url)) (m.range.first until m.range.first + url.length) to url else null
    }.toList()

/** Merged, capped (max 8) card links: the structured `links` first, then URLs inline in the texts. */
fun cardLinks(own: List<Link>?, vararg texts: String): List<Link> {
    val out = mutableListOf<Link>()
    fun add(l: Link) {
        // Structured links are added first, so they win over inline duplicates and take cap slots
        // first. Invalid URLs are dropped silently.
        if (out.size >= MAX_LINKS || !isLinkUrl(l.url)) return
        if (out.any { it.url == l.url }) return
        out.add(l)
    }
    own?.forEach(::add)
    texts.forEach { t -> linksIn(t).forEach(::add) }
    return out
}

/** Append every structured link that is not already in [text] as `label: url` or `url` lines. */
fun linksAsText(text: String?, links: List<Link>): String {
    val missing = links.filter { it.url !in (text ?: "") }
    if (missing.isEmpty()) return text ?: ""
    val lines = missing.joinToString("\n") { l -> l.label?.let { "${it}: ${l.url}" } ?: l.url }
    // A blank line separates the appended links from non-empty text.
    return if (text.isNullOrEmpty()) lines else "$text\n\n$lines"
}

data class Link(val url: String, val label: String? = null)
