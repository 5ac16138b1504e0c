package im.moria.app.core

/** The outgoing-ring timeout: hand [callId] to [noAnswer]. */
internal suspend fun CallController.startNoAnswer(callId: String) = noAnswer(callId)
