/*
 * Renders one entry of a lazy list of album experiences. It finds the experience at the index, its
 * memory and its photos, then passes them with two remembered click actions to
 * ExperienceAlbumCard.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class ExperienceItemContent(
    private val items: List<AlbumExperience>,
    private val memories: List<JSONObject>,
    private val model: AppModel,
    private val openedMemoryId: MutableState<String>,
    private val selectedExperienceId: MutableState<String>,
    private val photoById: Map<String, JSONObject>,
    private val selected: MutableState<JSONObject?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Throws NoSuchElementException if no memory matches the experience's memoryId.
        val memory = memories.first { it.identity() == item.memoryId }
        // Ids missing from photoById are dropped, so a card can show fewer photos than ids.
        val photos = item.photoIds.mapNotNull(photoById::get)
        // Keyed on the item as well, so a reused slot gets a fresh action.
        val onOpenMemory = remember(openedMemoryId, item) { OpenMemoryAction(item, openedMemoryId) }
        val onSelectExperience =
            remember(selectedExperienceId, item) { SelectExperienceAction(item, selectedExperienceId, selected) }
        ExperienceAlbumCard(model, memory, item, photos, onOpenMemory, onSelectExperience)
    }
}
