/*
 * Adds one person to each picked chat in turn through the core, collecting failures without
 * stopping, then reports a count in status and keeps the failed chats picked for a retry.
 */
package im.moria.app.feature.people

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.Person
import kotlinx.coroutines.CancellationException

/** Adds [person] to each picked chat one after another, reports how many failed, and leaves only the
 * failed chats picked. */
suspend fun addPersonToChats(
    chats: List<Conversation>,
    person: Person,
    busy: MutableState<Boolean>,
    picked: MutableState<Set<String>>,
    core: MoriaCore,
    status: MutableState<String>,
) {
    busy.value = true
    val selected = picked.value
    // Picked ids absent from chats are skipped, so only listed chats are tried and counted.
    val ids = chats.filter { it.id in selected }.map { it.id }
    val failed = mutableListOf<String>()
    for (id in ids) {
        try {
            core.addPeopleToChat(id, listOf(person.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failed += id
        }
    }
    status.value = if (failed.isEmpty()) "Added ${person.name} to ${ids.size} ${if (ids.size == 1) "chat" else "chats"}." else "Couldn't add ${person.name} to ${failed.size} of them. Try again."
    // Full success leaves an empty set, clearing the selection.
    picked.value = failed.toSet()
    busy.value = false
}
