/*
 * Builds album entries from memory records, keeping only available photos, skipping memories
 * without usable ids, and ordering newest first.
 */
@file:JvmName("AlbumExperienceKt")

package cn.ralnorel.xiaowo

import java.time.LocalDate

/**
 * Entries with unparseable dates sort last; ties order by createdAt, then memoryId, both
 * descending.
 */
internal fun albumExperiences(
    memories: List<PhotoExperienceSource>,
    availablePhotoIds: Set<String>,
): List<AlbumExperience> =
    memories.mapNotNull { memory ->
        val photoIds = memory.photoIds.filter(String::isNotBlank).distinct()
        if (photoIds.isEmpty()) {
            null
        } else {
            val visiblePhotoIds = photoIds.filter(availablePhotoIds::contains)
            // Ids [a, b, a] with only a available give photoIds [a] and unavailablePhotoCount 1.
            AlbumExperience(
                memoryId = memory.memoryId,
                occurredOn = runCatching { LocalDate.parse(memory.occurredOn) }.getOrNull(),
                createdAt = memory.createdAt,
                photoIds = visiblePhotoIds,
                unavailablePhotoCount = photoIds.size - visiblePhotoIds.size,
            )
        }
    }.sortedWith(
        compareByDescending<AlbumExperience> { it.occurredOn }
            .thenByDescending { it.createdAt }
            .thenByDescending { it.memoryId },
    )
