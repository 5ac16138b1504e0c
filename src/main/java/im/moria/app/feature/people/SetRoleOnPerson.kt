/*
 * Sets a person's role by passing the person's id and the role to the core.
 */
package im.moria.app.feature.people

import im.moria.app.core.MoriaCore
import im.moria.app.model.Person
import im.moria.app.model.Role

internal suspend fun setRoleOnPerson(core: MoriaCore, p: Person, r: Role) {
    core.setRole(p.id, r)
}
