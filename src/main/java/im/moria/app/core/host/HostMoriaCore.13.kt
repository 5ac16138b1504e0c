package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Message
import im.moria.app.model.WorkspaceState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class HostMoriaCore(
    private val baseUrl: String,
    private val token: String,
) : MoriaCore {

    override val state: StateFlow<WorkspaceState>
    private val scope: CoroutineScope
    private var version: Long

    companion object {
        /** File where the host server records its port and token. */
        val infoFile: File
            get() = File(System.getenv("MORIA_HOME")?.takeIf { it.isNotBlank() }
                ?: "${System.getProperty("user.home")}/.moria", "local.json")

        /** Connects to the host server described by [infoFile]; null if the file
         *  is missing or unreadable or the server does not answer. */
        fun connectOrNull(): HostMoriaCore? {
            val f = infoFile
            if (!f.isFile) return null
            val info = runCatching { Json.parseToJsonElement(f.readText()) }
                .getOrNull()?.let { it as? JsonObject } ?: return null
            // content accepts both 8080 and "8080", but a value such as "80a" fails toIntOrNull
            // and yields null.
            val port = (info["port"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return null
            val token = (info["token"] as? JsonPrimitive)?.content ?: return null
            val core = HostMoriaCore("http://127.0.0.1:$port", token)
            // Fetch the first state; a stale info file yields null.
            val first = runBlocking {
                runCatching {
                    // The first state is wrapped with version 0.
                    Envelope(0, Json.decodeFromString(StateDto.serializer(), core.post("/v1/state")))
                }.getOrNull()
            } ?: return null
            core.apply(first)
            core.scope.launch {
                while (isActive) {
                    // runCatching keeps a failed sync from ending the loop, so polling continues
                    // until the scope is cancelled.
                    runCatching { core.sync() }
                    delay(1500)
                }
            }
            return core
        }
    }

    /**
     * also runs after runCatching, so sync happens even when the delete fails.
     */
    override suspend fun removePerson(personId: String): String? =
        runCatching { call("DELETE", "/v1/people/$personId") }.exceptionOrNull()?.plainError().also { sync() }

    override suspend fun removeFromChat(conversationId: String, memberId: String): String? =
        runCatching { call("DELETE", "/v1/conversations/$conversationId/members/$memberId") }
            .exceptionOrNull()?.plainError().also { sync() }

    private class Draft(val message: Message, val choice: String?)

    private class Envelope(val version: Long, val state: StateDto)

}
