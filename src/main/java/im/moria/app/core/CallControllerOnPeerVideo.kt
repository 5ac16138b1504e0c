package im.moria.app.core

/** The relay's per-peer video hook: a peer's camera went on/off. */
internal fun CallController.joinPeerVideoHook(cur: CallController.Active, on: Boolean) = onPeerVideo(cur, on)
