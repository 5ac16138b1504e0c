/*
 * Closes a task through MoriaCore, passing only the task's id.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Task

/** Close the given task. */
internal suspend fun closeSelectedTask(core: MoriaCore, task: Task) {
    core.closeTask(task.id)
}
