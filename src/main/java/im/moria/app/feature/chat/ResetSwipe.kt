/*
 * Animates the swipe offset back to zero without firing any reply.
 */
package im.moria.app.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetSwipe(swipe: Animatable<Float, AnimationVector1D>) {
    swipe.animateTo(0f)
}
