package im.moria.app.core.net

// Signs the rotation message with the pending key through the transport.
internal suspend fun signRotation(core: NetworkMoriaCore, pending: NetworkMoriaCore.Pending, msg: String): String =
    await { core.transport.signWithKey(pending.key, msg, it) }
