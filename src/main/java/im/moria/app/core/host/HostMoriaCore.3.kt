/*
 * Implements MoriaCore against an HTTP server, using call for single requests and fetch for
 * versioned state pulls. Writes go out either through post or through a hand-built JSON body, and
 * are followed by sync, which passes version to fetch and hands the resulting Envelope to apply.
 * The self profile is cached in a volatile field, and reads fall back to the name in base when
 * nothing is cached.
 */
package im.moria.app.core.host

import im.moria.app.core.LinkOffer
import im.moria.app.core.MoriaCore
import im.moria.app.model.MyProfile
import im.moria.app.model.WorkspaceState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HostMoriaCore : MoriaCore {

    /**
     * Starts at 0 and is passed to fetch on every sync.
     */
    private var version = 0L
    /**
     * Must be set before myProfile runs with no cached profile; otherwise reading this lateinit
     * field throws.
     */
    private lateinit var base: WorkspaceState

    /**
     * Volatile so that a profile written by a suspending call is visible to myProfile, which is a
     * plain read.
     */
    @Volatile
    private var profile: MyProfile? = null

    private class Envelope(val version: Long, val state: StateDto)

    // ---- helpers ----
    private suspend fun post(path: String, fields: Array<out Pair<String, Any?>>): String =
        call("POST", path,
            // only send non-null fields
            buildJsonObject {
                /**
                 * For example, "device" to "Phone" with "x" to null sends {"device":"Phone"}. A
                 * listOf(1, 2) becomes ["1","2"].
                 */
                for ((k, v) in fields) {
                    if (v == null) continue
                    when (v) {
                        is String -> put(k, v)
                        is Boolean -> put(k, v)
                        is Number -> put(k, v)
                        is List<*> -> put(k, JsonArray(v.map { JsonPrimitive(it.toString()) }))
                        else -> put(k, v.toString())
                    }
                }
            }.toString())

    private suspend fun sync() {
        // Failures from fetch or apply are swallowed, so sync never throws and the current state
        // stays as it is.
        runCatching { val e: Envelope = fetch(version, 3); apply(e) }
    }

    /** Reads the self profile from the server; failures are ignored. */
    private suspend fun loadProfile() {
        runCatching {
            val e = MyProfileDto.serializer()
            // If the request or decode fails, profile keeps its previous value.
            profile = json.decodeFromString(e, call("GET", "/v1/profile")).toModel()
        }
    }

    override fun myProfile(): MyProfile? = profile
        ?: base.me?.let { MyProfile(name = it.name) }

    override suspend fun setProfile(p: MyProfile) {
        val body = buildJsonObject {
            put("name", p.name)
            put("about", p.about)
            put("pronouns", p.pronouns)
            put("timeZone", p.timeZone)
            put("links", kotlinx.serialization.json.JsonArray(p.links.map { (u, l) ->
                buildJsonObject { put("url", u); if (l != null) put("label", l) } }))
            put("status", p.status)
            p.statusUntil?.let { put("statusUntil", it) }
            // A missing photo is sent as explicit JSON null, whereas a missing statusUntil is left
            // out of the body.
            if (p.photo != null) put("photo", p.photo) else put("photo", kotlinx.serialization.json.JsonNull)
            put("public", p.public)
        }
        // Both branches cache p before syncing. The POST's exception is rethrown only after sync,
        // and since sync swallows its own errors, the caller sees the original failure.
        runCatching {
            call("POST", "/v1/profile", body.toString())
        }.onSuccess {
            // Keep the local edit and pull the latest state
            this.profile = p
            sync()
        }.onFailure {
            this.profile = p // keep optimistic local edit
            sync()           // then sync anyway
            throw it
        }
    }

    /**
     * Computed once. Trimming first means "base/" and "base" both give "base/workspace".
     */
    override val directoryUrl: String by lazy { "${baseUrl.trimEnd('/')}/workspace" }

    override val canLinkDevices: Boolean get() = true

    override suspend fun offerDeviceLink(deviceName: String): LinkOffer {
        // The casts require an object with an sas array and url and expiresAt primitives; a
        // missing key or any other shape throws.
        val r = json.parseToJsonElement(post("/v1/link/start", arrayOf("device" to deviceName))) as JsonObject
        val sas = (r["sas"] as JsonArray).map { (it as JsonPrimitive).content }
        return LinkOffer(
            ingredients = "", card = "", challenge = "",
            url = (r["url"] as JsonPrimitive).content,
            sas = sas,
            expiresAt = (r["expiresAt"] as JsonPrimitive).content.toLong(),
        )
    }

}
