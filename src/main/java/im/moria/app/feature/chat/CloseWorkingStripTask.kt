/*
 * Closes the given task in the core, passing only its id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Task

internal suspend fun closeWorkingStripTask(core: MoriaCore, task: Task) {
    core.closeTask(task.id)
}
