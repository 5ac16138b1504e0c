/*
 * Sets a person's role by passing the person's id and the role to the core; a failure becomes a
 * message in failure.
 */
package im.moria.app.feature.people

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.Person
import im.moria.app.model.Role

internal suspend fun setRoleOnPerson(core: MoriaCore, p: Person, r: Role, failure: MutableState<String?>) {
    failure.value = null
    try {
        core.setRole(p.id, r)
    } catch (t: Throwable) {
        failure.value = "Couldn't change the role. " + plainError(t)
    }
}
