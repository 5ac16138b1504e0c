/*
 * Asks the core to give the role to the person identified by its id.
 */
package im.moria.app.feature.people

import im.moria.app.core.MoriaCore
import im.moria.app.model.Person
import im.moria.app.model.Role

private suspend fun setRoleOnPersonCopy(core: MoriaCore, p: Person, r: Role) {
    core.setRole(p.id, r)
}
