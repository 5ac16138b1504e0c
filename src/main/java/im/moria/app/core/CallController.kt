/*
 * Runs a single voice or video call through ringing, connecting, connected and ended. Public
 * actions switch onto the lane, and room callbacks and chat messages are relaunched there, so the
 * active record is only changed on that lane. Starting or answering a call opens the mic (and the
 * camera if asked), sends protocol bodies through deps.send, then joins the room. finish marks the
 * call Ended and schedules close 2.5 s later, and close clears active and reports null to the UI.
 * After each suspension the code checks active by identity, because another path may have replaced
 * or closed the call in the meantime.
 */
package im.moria.app.core

import im.moria.app.model.CallPhase
import im.moria.app.model.CallView
import im.moria.app.protocol.Body
import im.moria.app.protocol.CALL_RING_MS
import im.moria.app.protocol.callDuration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The live call: ringing, answering, joining the room and teardown.
 *
 * One [Active] call at a time. Every state change runs on [lane]; callbacks
 * from the room are moved onto it before they touch the call.
 */
class CallController(
  /** Dependencies. */
  internal val deps: CallDeps,
  private val scope: CoroutineScope,
  private val lane: CoroutineDispatcher,
) {
  /** The call in flight, or none. */
  internal var active: Active? = null
  /**
   * The delayed close scheduled by finish; a new outgoing or incoming call cancels it before
   * taking over active.
   */
  private var closeTimer: Job? = null

  /** Call ids already handled, so a replayed invite never rings twice. */
  private val seen = HashSet<String>()

  /** The current view of the call. */
  val view: CallView? get() = active?.view

  /** Whether a call is going right now (not one that has ended but lingers briefly). */
  val busy: Boolean get() = active?.view?.phase != null && active!!.view.phase != CallPhase.Ended

  /** Mutates the call's view in place and tells the UI. */
  internal fun set(transform: (CallView) -> CallView) {
    // With no call in flight the transform is dropped and the UI is not told.
    val cur = active ?: return
    cur.view = transform(cur.view)
    deps.changed(cur.view)
  }

  /** Tries to open the camera. Returns whether it is open. */
  private suspend fun openCamera(cur: Active): Boolean {
    // A non-null result is a problem code and null means the camera opened. The ours check is
    // taken after this suspension, so it reflects whatever happened while the camera was opening.
    val problem = deps.media.openCamera()
    val ours = active === cur && cur.view.phase != CallPhase.Ended
    if (problem != null) {
      if (active === cur) {
        set { it.copy(cameraOn = false, cameraError = cameraErrorText(problem)) }
      }
      // On failure this returns whatever cameraOpen already was, so a camera opened earlier still
      // counts as open.
      return cur.cameraOpen
    }
    if (!ours) {
      // The camera opened for a call that was replaced or ended meanwhile, so it is shut rather
      // than left running.
      deps.media.closeCamera()
      return cur.cameraOpen
    }
    cur.cameraOpen = true
    // If counting fails this assumes one camera, and the count is kept at 1 or more, so
    // switchCamera, which needs 2, stays inert.
    val n = runCatching { deps.media.cameraCount() }.getOrDefault(1)
    set { it.copy(cameraOn = true, cameras = n.coerceAtLeast(1), cameraError = null) }
    return cur.cameraOpen
  }

  /** Runs [block] after [ms] milliseconds, on the controller's own lane. */
  private fun later(ms: Long, block: suspend () -> Unit): Job =
    scope.launch(lane) {
      // Cancelling the returned Job during the delay means block never runs.
      delay(ms)
      block()
    }

  /** Starts a call in a conversation, as the caller. */
  suspend fun start(conversationId: String, peer: String, video: Boolean = false) = withContext(lane) {
    // A call that is merely ended and lingering does not block a new one.
    if (busy) return@withContext
    closeTimer?.cancel()
    val callId = newCallId()
    // The id is recorded so an invite carrying it is never rung as incoming.
    seen.add(callId)
    val view = CallView(
      callId = callId,
      conversationId = conversationId,
      peer = peer,
      outgoing = true,
      phase = CallPhase.Ringing,
      startedAt = deps.now(),
      connectedAt = null,
      muted = false,
      peerName = null,
      endReason = null,
      warning = null,
      video = video,
      cameraOn = false,
      peerVideo = false,
      cameras = 0,
      cameraError = null,
    )
    // A fresh key at index 0; the key goes out in the invite and both sides join the room with it.
    val mine = Active(view = view, key = newCallKey(), keyIndex = 0)
    active = mine
    deps.changed(mine.view)
    // Open the mic. Without it the call cannot be joined, so this is the
    // real failure to surface, not something to shrug off.
    val problem = deps.media.openMic()
    if (problem != null) {
      finish(problem)
      return@withContext
    }
    // Opening the mic suspended, and the call may have been ended or replaced meanwhile.
    if (active !== mine) return@withContext
    mine.micOpen = true
    // Open the camera before inviting; if it fails, the call goes on as audio only.
    if (video) {
      val opened = openCamera(mine)
      // The video flag is cleared so the invite below goes out as audio.
      if (!opened && active === mine) set { it.copy(video = false) }
    }
    if (active !== mine) return@withContext
    // Get a token before inviting, so a call that can't be entered fails here.
    val token = try {
      // The token is fetched before any invite is sent, so a failure here never leaves the peer
      // ringing.
      deps.token(callId)
    } catch (e: CallServerException) {
      // A server error's message goes through plainError; if it has no message, the generic text
      // is shown.
      finish(e.message?.let { plainError(it) } ?: "Couldn't reach the call server. Check your connection and try again.")
      return@withContext
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      finish("Couldn't reach the call server. Check your connection and try again.")
      return@withContext
    }
    mine.token = token
    if (active !== mine) return@withContext
    // The caller's name is trimmed and capped at 64 characters; a blank name becomes null.
    val s = deps.myName().trim().take(64)
    val name = if (s.isNotEmpty()) s else null
    try {
      val media = if (mine.view.video) "video" else "audio"
      val body = callBody("invite", callId,
        "media" to media, "key" to mine.key, "callerName" to name)
      deps.send(conversationId, body)
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      finish("The call couldn't start: the network didn't take it. Try again.")
      return@withContext
    }
    // Ring for up to 30s, then give up on our own.
    mine.ring = later(CALL_RING_MS) { noAnswer(callId) }
    // startRing runs as its own coroutine, so start goes on to join without waiting for it.
    scope.launch { startRing(callId, peer) }
    // The caller enters the room while still ringing; onPeers only marks it Connected after the
    // answer has arrived.
    join(callId)
  }

  /** The ring timer fired: tell the peer the call was missed and end it. */
  internal suspend fun noAnswer(callId: String) {
    val cur = active ?: return
    // A timer for another call id, or for a call already answered, is ignored.
    if (cur.view.callId != callId || cur.answered) return
    // If the missed notice fails to send, the call still ends locally.
    runCatching { deps.send(cur.view.conversationId, callBody("end", callId, "reason" to "missed")) }
    finish("No answer")
  }

  /** Answers the call currently ringing. */
  suspend fun answer(video: Boolean? = null) = withContext(lane) {
    val cur = active ?: return@withContext
    // Only an incoming call that is still ringing can be answered.
    if (cur.view.outgoing || cur.view.phase != CallPhase.Ringing) return@withContext
    val callId = cur.view.callId
    val conversationId = cur.view.conversationId
    // This stops the 35 s ring-out timer set in onInvite.
    cur.ring?.cancel()
    set { it.copy(phase = CallPhase.Connecting) }
    // Tells the caller we gave up, then ends the call with the reason.
    suspend fun giveUp(why: String) {
      // The caller is sent an end so it stops ringing even though we failed after accepting.
      runCatching { deps.send(conversationId, callBody("end", callId, "reason" to "ended")) }
      finish(why)
    }
    val problem = deps.media.openMic()
    if (problem != null) {
      giveUp(problem)
      return@withContext
    }
    if (active !== cur) return@withContext
    cur.micOpen = true
    // Open the camera if asked to, or else if the call was invited as video.
    if (video ?: cur.view.video) openCamera(cur)
    // An end from the caller may have been handled on the lane while the mic or camera was
    // opening.
    if (active !== cur || cur.view.phase == CallPhase.Ended) return@withContext
    cur.answered = true
    try {
      deps.send(conversationId, callBody("answer", callId))
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      giveUp("The call couldn't be answered: the network didn't take it.")
      return@withContext
    }
    // The callee holds no token yet, so join fetches one.
    join(callId)
  }

  /** Declines the call currently ringing. */
  suspend fun decline(): Unit = withContext(lane) {
    val cur = active ?: return@withContext
    if (cur.view.outgoing || cur.view.phase != CallPhase.Ringing) return@withContext
    // Closing first drops the call from the screen with no Ended view. cur was captured earlier,
    // so its ids are still available for the declined notice.
    close()
    runCatching { deps.send(cur.view.conversationId, callBody("end", cur.view.callId, "reason" to "declined")) }
  }

  /** Ends our side of the call. */
  suspend fun end() = withContext(lane) { endNow() }

  /** End our part of the call. */
  internal suspend fun endNow() {
    val cur = active ?: return
    // An already ended call is just dismissed, and no second end is sent.
    if (cur.view.phase == CallPhase.Ended) {
      close()
      return
    }
    val connectedAt = cur.view.connectedAt
    // The duration is in whole seconds, for example connectedAt 10000 and now 75500 give 65. If
    // the call never connected it is null, the text is plain "Call ended" and durationSec in the
    // body is null.
    val durationSec: Long? = connectedAt?.let { (deps.now() - it) / 1000 }
    val s = if (durationSec != null) "Call ended, ${callDuration(durationSec)}" else "Call ended"
    // Local teardown happens before the network send, so a slow or failing send cannot keep the
    // call up.
    finish(s)
    runCatching {
      deps.send(cur.view.conversationId,
        callBody("end", cur.view.callId, "reason" to "ended", "durationSec" to durationSec))
    }
  }

  /** Mutes or unmutes our microphone. */
  suspend fun setMuted(muted: Boolean): Unit = withContext(lane) {
    val cur = active ?: return@withContext
    // The flag is stored in the view even before a session exists; join applies it when the
    // session arrives.
    set { it.copy(muted = muted) }
    cur.session?.setMuted(muted)
  }

  /** Toggles our camera. */
  suspend fun setCamera(on: Boolean) = withContext(lane) {
    val cur = active ?: return@withContext
    // A request for the state the camera is already in does nothing.
    if (cur.view.phase == CallPhase.Ended || on == cur.cameraOpen) return@withContext
    if (on) {
      // With no session yet, syncCamera returns early and join publishes the camera later.
      if (openCamera(cur)) syncCamera(cur)
      return@withContext
    }
    cur.cameraOpen = false
    // published is reset so turning the camera on again republishes it.
    cur.published = false
    deps.media.closeCamera()
    set { it.copy(cameraOn = false) }
  }

  /** Flips between front and back cameras. */
  suspend fun switchCamera() = withContext(lane) {
    val cur = active ?: return@withContext
    // Switching needs an open camera on a live call with at least two cameras reported.
    if (!cur.cameraOpen || cur.view.phase == CallPhase.Ended || cur.view.cameras < 2) return@withContext
    val code = deps.media.switchCamera()
    if (code != null) set { it.copy(cameraError = cameraErrorText(code)) }
  }

  /** Publishes the open camera into the room; if that fails, the call falls back to audio. */
  private suspend fun syncCamera(cur: Active) {
    val s = cur.session ?: return
    if (active !== cur || !cur.cameraOpen || cur.published) return
    // published is set before the suspending publish, so a second syncCamera arriving meanwhile
    // does not publish twice.
    cur.published = true
    val failure = s.publishCamera()
    // Nothing more is done on success, or if the call or camera changed while publishing.
    if (failure == null || active !== cur || !cur.cameraOpen) return
    cur.cameraOpen = false
    cur.published = false
    deps.media.closeCamera()
    set { it.copy(cameraOn = false, cameraError = "The camera couldn't be sent, so this call is audio only for now.") }
  }

  /** Dismisses a call that has ended and is still on screen. */
  suspend fun dismiss() = withContext(lane) {
    // Only an ended call is removed; a live call must go through end.
    if (active?.view?.phase == CallPhase.Ended) close()
  }

  /** Joins the call's room once the mic is open. */
  private suspend fun join(callId: String) {
    val cur = active ?: return
    // The join only runs for this call id and only after the mic is open.
    if (cur.view.callId != callId || !cur.micOpen) return
    try {
      // The caller already holds a token from start; the callee fetches one here.
      val token = cur.token ?: deps.token(callId)
      // The peer's allowed addresses go to the room; onPeers later reads each peer's allowed flag.
      val allowed = deps.addressesOf(cur.view.peer)
      if (active !== cur) return
      // Room callbacks may arrive on any thread. Each relaunches onto the lane bound to cur, so
      // callbacks for an old call fail the identity checks.
      val hooks = object : CallHooks {
        override fun onPeers(peers: List<CallPeer>) {
          scope.launch(lane) { this@CallController.onPeers(cur, peers) }
        }

        override fun onDecryptError(identity: String) {
          scope.launch(lane) { joinDecryptErrorHook(cur) }
        }

        override fun onDisconnected() {
          scope.launch(lane) { joinDisconnectedHook(cur) }
        }

        override fun onPeerVideo(on: Boolean) {
          scope.launch(lane) { this@CallController.onPeerVideo(cur, on) }
        }
      }
      // Both sides join with the key and index carried by the invite.
      val session = deps.media.join(token.url, token.token, cur.key, cur.keyIndex, allowed, hooks)
      // Ended while joining: do not strand a live room.
      if (active !== cur || cur.view.phase == CallPhase.Ended) {
        session.leave()
        return
      }
      cur.session = session
      // A mute chosen before the session existed is applied now.
      if (cur.view.muted) session.setMuted(true)
      syncCamera(cur)
    } catch (e: CancellationException) {
      // Cancellation is rethrown so it is not reported to the user as a server failure.
      throw e
    } catch (e: Exception) {
      if (active !== cur) return
      // Only a CallServerException's message is shown; any other error gets the generic text.
      val message = (e as? CallServerException)?.message
        ?: "Couldn't reach the call server. Check your connection and try again."
      // Tell the peer the call is over.
      runCatching { deps.send(cur.view.conversationId, callBody("end", callId, "reason" to "ended")) }
      finish(message)
    }
  }

  /** Whether the peer's video should be shown: their track is up and some allowed, encrypted peer sends video. */
  private fun peerVideoNow(cur: Active): Boolean =
    cur.peerTrack && cur.peers.any { it.allowed && it.encrypted && it.video }

  /** The room reported the peer's video track turning on or off. */
  internal fun onPeerVideo(cur: Active, on: Boolean) {
    if (active !== cur || cur.view.phase == CallPhase.Ended) return
    cur.peerTrack = on
    val shown = peerVideoNow(cur)
    if (shown != cur.view.peerVideo) {
      set { it.copy(peerVideo = shown) }
    }
  }

  /** The room's participants changed. */
  internal fun onPeers(cur: Active, peers: List<CallPeer>) {
    // Callbacks for an old or ended call are ignored.
    if (active !== cur || cur.view.phase == CallPhase.Ended) return
    cur.peers = peers
    // ok and refused can both be true when one acceptable peer shares the room with an
    // unacceptable one.
    val ok = peers.any { it.allowed && it.encrypted }
    val refused = peers.any { !(it.allowed && it.encrypted) }
    var v = cur.view
    if (refused) {
      v = v.copy(warning = "Someone in this call isn't encrypted. You can't hear them.")
    } else if (v.warning == "Someone in this call isn't encrypted. You can't hear them.") {
      v = v.copy(warning = null)
    }
    // For an outgoing call the peer in the room does not count until their answer arrives; an
    // incoming call counts at once. connectedAt is stamped only on the change to Connected.
    val theyreHere = ok && (cur.answered || !v.outgoing)
    if (theyreHere && v.phase != CallPhase.Connected) {
      v = v.copy(phase = CallPhase.Connected, connectedAt = deps.now())
      cur.ring?.cancel()
    }
    v = v.copy(peerVideo = peerVideoNow(cur))
    // Every update cancels the pending leave timer. If the peer drops and returns within 5 s, the
    // next update cancels the end.
    cur.gone?.cancel()
    // Everyone left a connected call: end it if nobody comes back soon.
    if (!ok && v.phase == CallPhase.Connected) {
      cur.gone = later(5000L) { if (active === cur) endNow() }
    }
    // v is built up locally and published in one change instead of several set calls.
    cur.view = v
    deps.changed(v)
  }

  /** Hands a call message from a conversation to the controller's lane. */
  fun onMessage(conversationId: String, sender: String, sentAt: Long, body: Body, direct: Boolean) {
    // This does not suspend, so it can be called from any thread.
    scope.launch(lane) { handle(conversationId, sender, sentAt, body, direct) }
  }

  private suspend fun handle(conversationId: String, sender: String, sentAt: Long, body: Body, direct: Boolean) {
    val me = deps.me()
    // Bodies without a callId are dropped.
    val callId = body.str("callId") ?: return
    if (body.kind == "invite") {
      onInvite(conversationId, sender, sentAt, body, callId, me, direct)
      return
    }
    // Messages for another call or an ended call are ignored, and so are kinds other than answer
    // and end.
    val mine = active?.takeIf { it.view.callId == callId && it.view.phase != CallPhase.Ended } ?: return
    when (body.kind) {
      "answer" -> {
        // Answered on another of our own devices: stop ringing here.
        if (sender == me && !mine.view.outgoing && mine.view.phase == CallPhase.Ringing) {
          close()
          return
        }
        if (sender == mine.view.peer && mine.view.outgoing) {
          mine.answered = true
          mine.ring?.cancel()
          // If the peer is already in the room, the call becomes Connected at once; otherwise it
          // stays Connecting until onPeers sees them.
          val inRoom = mine.peers.any { it.allowed && it.encrypted }
          set {
            if (inRoom) it.copy(phase = CallPhase.Connected, connectedAt = deps.now())
            else it.copy(phase = CallPhase.Connecting)
          }
        }
      }
      "end" -> {
        // An end from our own device only clears an incoming call that is still ringing here;
        // otherwise it is ignored.
        if (sender == me) {
          if (!mine.view.outgoing && mine.view.phase == CallPhase.Ringing) {
            close()
            return
          }
        } else if (sender == mine.view.peer) {
          if (body.str("reason") == "declined") {
            finish("Call declined")
            return
          }
          if (body.str("reason") == "busy") {
            finish("On another call")
            return
          }
          // The caller hung up before we answered.
          if (!mine.view.outgoing && mine.view.phase == CallPhase.Ringing) {
            finish("Missed call")
            return
          }
          val connectedAt = mine.view.connectedAt
          val s = if (connectedAt != null) {
            "Call ended, ${callDuration((deps.now() - connectedAt) / 1000)}"
          } else {
            "Call ended"
          }
          finish(s)
        }
      }
    }
  }

  private suspend fun onInvite(
    conversationId: String,
    sender: String,
    sentAt: Long,
    body: Body,
    callId: String,
    me: String,
    direct: Boolean,
  ) {
    // Our own invites, invites outside direct conversations and repeats are all ignored.
    if (sender == me || !direct || seen.contains(callId)) return
    // Invites older than 30s never ring.
    if (deps.now() - sentAt > CALL_RING_MS) return
    // The id is recorded before the busy check, so a replay does not get a second busy reply.
    seen.add(callId)
    if (busy) {
      // The caller shows "On another call" when this reply arrives.
      runCatching { deps.send(conversationId, callBody("end", callId, "reason" to "busy")) }
      return
    }
    val key = body.str("key") ?: return
    val media = body.str("media")
    // A missing key or an unknown media type drops the invite silently, but the id stays recorded.
    if (media != "audio" && media != "video") return
    closeTimer?.cancel()
    // startedAt is the sender's sentAt rather than the local clock.
    val view = CallView(
      callId = callId,
      conversationId = conversationId,
      peer = sender,
      outgoing = false,
      phase = CallPhase.Ringing,
      startedAt = sentAt,
      connectedAt = null,
      muted = false,
      peerName = body.str("callerName"),
      endReason = null,
      warning = null,
      video = media == "video",
      cameraOn = false,
      peerVideo = false,
      cameras = 0,
      cameraError = null,
    )
    // A missing keyIndex defaults to 0, the index the caller joins with.
    val incoming = Active(view = view, key = key, keyIndex = body.int("keyIndex") ?: 0)
    active = incoming
    // Stop ringing after 35s if nobody answered.
    incoming.ring = later(35000L) {
      if (active === incoming && incoming.view.phase == CallPhase.Ringing) close()
    }
    deps.changed(incoming.view)
  }

  /** Ends the call with a reason shown to the user, then closes it shortly after. */
  private suspend fun finish(why: String) {
    val cur = active ?: return
    cur.ring?.cancel()
    cur.gone?.cancel()
    val session = cur.session
    // The session is detached before any suspension, so later paths cannot use it again.
    cur.session = null
    cur.micOpen = false
    set { it.copy(phase = CallPhase.Ended, warning = null, endReason = why, cameraOn = false, peerVideo = false) }
    closeTimer?.cancel()
    // The ended view stays for 2500 ms and then closes, unless another call has taken over.
    closeTimer = later(2500L) { if (active === cur) close() }
    // Errors from leaving the room are ignored.
    session?.let { runCatching { it.leave() } }
    releaseCamera(cur)
  }

  /** Closes the camera if it is open. */
  private suspend fun releaseCamera(cur: Active) {
    // The peer's track is reset even when our camera is already closed.
    cur.peerTrack = false
    if (!cur.cameraOpen) return
    cur.cameraOpen = false
    cur.published = false
    runCatching { deps.media.closeCamera() }
  }

  /** Drops the call from the screen and leaves its room. */
  private suspend fun close() {
    val cur = active ?: return
    cur.ring?.cancel()
    cur.gone?.cancel()
    // active is cleared before the suspending leave, so callbacks arriving during teardown fail
    // the identity checks.
    active = null
    deps.changed(null)
    cur.session?.let { runCatching { it.leave() } }
    releaseCamera(cur)
  }

  /** The state of the call in flight. */
  internal class Active(
    var view: CallView,
    val key: String,
    val keyIndex: Int,
    var token: CallToken? = null,
    var session: CallSession? = null,
    var micOpen: Boolean = false,
    var ring: Job? = null,
    var gone: Job? = null,
    var answered: Boolean = false,
    var peers: List<CallPeer> = emptyList(),
    var cameraOpen: Boolean = false,
    var published: Boolean = false,
    var peerTrack: Boolean = false,
  )
}
