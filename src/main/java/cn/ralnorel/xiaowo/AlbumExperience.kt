/*
 * Holds one memory's visible photos, hidden-photo count and optional date.
 */
package cn.ralnorel.xiaowo

import java.time.LocalDate

data class AlbumExperience(
    val memoryId: String,
    val occurredOn: LocalDate?,
    val createdAt: String,
    val photoIds: List<String>,
    val unavailablePhotoCount: Int,
) {
    /**
     * For 2024-03-15 gives 2024-03; empty when there is no date.
     */
    val month: String
        get() = occurredOn?.toString()?.take(7).orEmpty()
}
