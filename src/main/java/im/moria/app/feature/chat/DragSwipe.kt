/*
 * Applies a drag delta to the swipe offset at once through snapTo, with no animation.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * With threshold 100, an offset of 130 plus dx 30 clamps to 140.
 */
internal suspend fun dragSwipe(swipe: Animatable<Float, AnimationVector1D>, dx: Float, threshold: Float) {
    // Clamp both ends: only ever pull rightward, never past a small overshoot.
    swipe.snapTo((swipe.value + dx).coerceIn(0f, threshold * 1.4f))
}
