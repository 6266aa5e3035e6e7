/*
 * Animates an action's progress towards 1 with a linear-length tween chosen from the current
 * action: 3200 ms for nap, rest and watch, and 2400 ms otherwise.
 */
package cn.ralnorel.xiaowo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

// Resting actions animate more slowly than the others.
internal suspend fun Animatable<Float, AnimationVector1D>.animatePetProgress(
  actionState: MutableState<String>,
): AnimationResult<Float, AnimationVector1D> {
  // The action is read once, so changing it mid-animation leaves the duration unchanged.
  val currentAction = actionState.value
  val duration = if (currentAction in listOf("nap", "rest", "watch")) 3200 else 2400
  return animateTo(1f, tween(duration))
}
