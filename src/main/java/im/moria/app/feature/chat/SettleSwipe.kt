/*
 * Ends a swipe: a pull at or past the threshold fires onReply, then the offset animates back to
 * zero.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun settleSwipe(swipe: Animatable<Float, AnimationVector1D>, threshold: Float, onReply: () -> Unit) {
    if (swipe.value >= threshold) onReply()
    swipe.animateTo(0f)
}
