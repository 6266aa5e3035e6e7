/*
 * Holds one placeable room item with its slot, centre point and hit radii.
 */
package cn.ralnorel.xiaowo

data class PetFacility(
  val slot: String,
  val id: String,
  val label: String,
  val x: Float,
  val y: Float,
  val radiusX: Float,
  val radiusY: Float,
)
