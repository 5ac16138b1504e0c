/*
 * Bundles the call-control callbacks the call overlay invokes; the last three default to doing
 * nothing when omitted.
 */
package im.moria.app.feature.chat

class CallActions(
    val answer: () -> Unit,
    val decline: () -> Unit,
    val end: () -> Unit,
    val mute: (Boolean) -> Unit,
    val dismiss: () -> Unit,
    val answerAudioOnly: () -> Unit = {},
    val camera: (Boolean) -> Unit = {},
    val switchCamera: () -> Unit = {},
)
