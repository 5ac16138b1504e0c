package im.moria.app.core

/** The relay's peer-set hook: hand the new peer list to the controller. */
internal fun CallController.joinPeersHook(cur: CallController.Active, peers: List<CallPeer>) =
    onPeers(cur, peers)
