/*
 * Keeps an in-memory workspace for demo mode, where every operation waits a short fixed delay and
 * then edits one shared state flow instead of talking to a server. Account calls reset or fill
 * that state, project and profile calls copy new values into it, and files and passkeys sit in
 * local collections beside it. Most editing calls do nothing until a current user exists, so an
 * account must be created or restored first.
 */
package im.moria.app.core

import im.moria.app.nowMillis
import im.moria.app.model.Conversation
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.MyProfile
import im.moria.app.model.PersonProfile
import im.moria.app.model.Project
import im.moria.app.model.WorkspaceState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.random.Random

class FakeMoriaCore(
    /**
     * Simulated audio exchange so a call works end to end.
     *
     * Default (null): calls are unavailable in the demo.
     */
    private val callMedia: CallMedia? = null,
) : MoriaCore {
    /**
     * Calls are offered only when a CallMedia was supplied; logout and deleteAccount rebuild the
     * state with the same flag.
     */
    private val _state = MutableStateFlow(WorkspaceState(canCall = callMedia != null))
    /**
     * Random per instance and changed only by rotation, so its recovery words stay stable between
     * rotations.
     */
    private var demoKey: String = Recovery.randomKey()
    private val savedPasskeys = mutableListOf<PasskeyInfo>()
    // Demo file payloads, keyed by message id.
    private val fakeFiles = HashMap<String, ByteArray>()

    companion object {
        // Demo ids: prefix, running counter and a random suffix.
        fun id(prefix: String): String {
            // Example: id("c") gives "c", the new counter value, "_" and a suffix from 1000 to
            // 9998, since the upper bound of nextInt is exclusive.
            counter++
            return "$prefix${counter}_${Random.nextInt(1000, 9999)}"
        }

        // Shuffles a copy and keeps its first four entries, so the result has no repeated
        // positions.
        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }

    override suspend fun rotateRecoveryKey(): RotationResult {
        // Moves to a new deterministic key so the flow is explorable. Nothing leaves the device.
        delay(800)
        // Rotates the key left by two characters, so "abcdef" becomes "cdefab".
        demoKey = demoKey.drop(2) + demoKey.take(2)
        return RotationResult(
            Recovery.wordsFromKey(demoKey),
            listOf(
                "In the simulation nothing is sent; on a real account your other devices are signed out now.",
            ),
        )
    }

    override suspend fun signInAgain(words: List<String>): Boolean {
        // Only checks that the words decode to a key; it never compares them with demoKey.
        if (Recovery.keyFromWords(words) == null) return false
        _state.value = _state.value.copy(signedOut = false)
        return true
    }

    override fun recoveryWords(): List<String> =
        if (_state.value.me != null) Recovery.wordsFromKey(demoKey) else emptyList()

    override suspend fun loginWithRecovery(words: List<String>, name: String): Boolean {
        delay(400)
        if (Recovery.keyFromWords(words) == null) return false
        // The account must exist before loadDemo runs; a blank name falls back to "Ravi".
        createAccount(name.ifBlank { "Ravi" }, "ravi")
        loadDemo(asGuest = false)
        return true
    }

    override suspend fun logout() {
        delay(200)
        // Replaces the whole state, but demoKey, profile, fakeFiles and savedPasskeys keep their
        // values.
        _state.value = WorkspaceState(canCall = callMedia != null)
    }

    override suspend fun deleteAccount() {
        delay(300)
        _state.value = WorkspaceState(canCall = callMedia != null)
    }

    // --- projects & rooms ---------------------------------------------------

    override suspend fun createProject(name: String, emoji: String) {
        delay(300)
        val me = _state.value.me ?: return
        // The new project replaces any earlier conversations and messages with a single General
        // room.
        val room = Conversation(id("c"), "General", listOf(me.id), emptyList(), isGroup = true)
        _state.update { it.copy(
            project = Project(id("pr"), name.trim(), emoji),
            conversations = listOf(room),
            messages = mapOf(room.id to listOf(notice(room.id, "You created ${name.trim()}. Messages here are end-to-end encrypted."))),
        ) }
    }

    private var profile: MyProfile? = null

    override fun myProfile(): MyProfile? =
        profile ?: _state.value.me?.let { me -> MyProfile(me.name) }

    override suspend fun setProfile(p: MyProfile) {
        delay(150)
        profile = p
        // Blank text fields become null; links, statusUntil, photo and public are copied as they
        // are.
        val pr = PersonProfile(
            p.about.ifBlank { null },
            p.pronouns.ifBlank { null },
            p.timeZone.ifBlank { null },
            p.links,
            p.status.ifBlank { null },
            p.statusUntil,
            p.photo,
            p.public,
        )
        // With no current user, me stays null, but the profile above is already stored.
        _state.value = _state.value.copy(me = _state.value.me?.copy(name = p.name, profile = pr))
    }

    // --- files ----------------------------------------------------------------

    override suspend fun sendFile(conversationId: String, file: OutgoingFile) {
        delay(300)
        val senderId = state.value.me?.id ?: return
        // Ids follow the map size, so the first file is "file-1" and the second "file-2".
        val messageId = "file-${fakeFiles.size + 1}"
        fakeFiles[messageId] = file.bytes
        val body = MessageBody.File(
            file.kind, file.name, file.mime, file.bytes.size,
            file.durationMs, file.transcript, file.caption,
            file.width, file.height, file.thumbnail,
        )
        post(Message(messageId, conversationId, senderId, body, nowMillis())) { delay(700) }
    }

    override suspend fun loadFile(conversationId: String, messageId: String): ByteArray? =
        fakeFiles[messageId]

    // --- passkeys (simulated) ---------------------------------------------------

    override val canUsePasskeys: Boolean get() = true
    override suspend fun savePasskey() {
        delay(500)
        // Names come from the list size, so the first passkey is "demoPasskey0".
        savedPasskeys.add(PasskeyInfo("demoPasskey${savedPasskeys.size}", "This phone", 0))
    }
}
