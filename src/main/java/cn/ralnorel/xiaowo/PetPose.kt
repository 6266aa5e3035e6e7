/*
 * Cat pose with room x, floor y, animation mode, phase, facing sign and eyes.
 */
package cn.ralnorel.xiaowo

data class PetPose(
  val x: Float,
  val floor: Float,
  val mode: String = "idle",
  val phase: Float = 0f,
  val facing: Float = 1f,
  val eyesClosed: Boolean = false,
)
