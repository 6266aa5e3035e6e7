/*
 * Draws one row of an album grid. The entry at the given index is read as a list of photo URIs,
 * and each URI becomes an equal-width square tile that shows LocalPhoto, with a delete button at
 * its top-right corner. A delete writes a new list into the shared localState.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Renders row index of items as square photos, each with a delete button that is disabled while locked
 * is true.
 */
class AlbumPhotoRowItem(
    private val items: List<*>,
    private val model: AppModel,
    private val locked: Boolean,
    private val localState: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry of items must be a list of URI strings, and index must be in range.
        val row = items[index] as List<String>
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            for (uri in row) {
                // Each tile and spacer has weight 1, so a row with two photos gives two tiles and
                // one spacer, each a third of the width.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(MaterialTheme.shapes.small)
                ) {
                    LocalPhoto(model, uri, modifier = Modifier.fillMaxSize())
                    // The click lambda is keyed on localState and uri, so it is rebuilt when the
                    // tile's URI changes. Minus drops only the first matching URI.
                    androidx.compose.material3.FilledTonalIconButton(
                        onClick = remember(localState, uri) { { localState.value = localState.value - uri } },
                        modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                        enabled = !locked
                    ) { Icon(Icons.Outlined.Delete,
                        contentDescription = "删除图片",
                        modifier = Modifier.size(18.dp)) }
                }
            }
            // 不足三张时用空白占位，保持每行等宽
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
