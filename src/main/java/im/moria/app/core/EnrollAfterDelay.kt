/*
 * After five seconds, appends a new enrollment request for the given app to the shared state,
 * taking name and model from the details unless they are blank.
 */
package im.moria.app.core

import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun FakeMoriaCore.enrollAfterDelay(details: EnrollDetails, app: AiApp) {
  delay(5_000L)
  val enrollment = EnrollmentRequest(
    id = FakeMoriaCore.id("e"),
    proposedName = details.name.trim().takeIf { it.isNotEmpty() } ?: app.label,
    app = app,
    model = details.model.trim().takeIf { it.isNotEmpty() } ?: app.defaultModel,
    egress = app.defaultEgress,
    egressVendor = app.vendor,
    machine = "mb-laptop (macOS)",
    tools = listOf("Read code", "Create branches", "Run tests", "Search the web"),
    sideEffects = listOf("Push branches"),
    matchCode = FakeMoriaCore.emoji4(),
  )
  // update retries the copy against the latest value, so concurrent changes to other fields are
  // kept.
  _state.update { it.copy(enrollments = it.enrollments + enrollment) }
}
