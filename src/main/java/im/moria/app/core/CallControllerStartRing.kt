package im.moria.app.core

/** Ring the callee with an audio `call_ring` push at the peer's addresses (best-effort; failures are ignored). */
internal suspend fun CallController.startRing(callId: String, peer: String) { runCatching { deps.ring(callId, "audio", deps.addressesOf(peer)) } }
