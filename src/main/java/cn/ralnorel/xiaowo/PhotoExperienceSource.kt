/*
 * Holds a memory's identifier, its two dates as strings and its photo identifiers.
 */
package cn.ralnorel.xiaowo

data class PhotoExperienceSource(
    val memoryId: String,
    val occurredOn: String,
    val createdAt: String,
    val photoIds: List<String>,
)
