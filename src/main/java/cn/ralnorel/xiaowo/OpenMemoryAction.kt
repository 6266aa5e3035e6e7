/*
 * Click callback that opens an experience by writing the entry's memoryId into the openedMemoryId
 * state.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState

internal class OpenMemoryAction(
    private val entry: AlbumExperience,
    private val openedMemoryId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        openedMemoryId.value = entry.memoryId
    }
}
