package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Each element of items is one row of albums; index must lie within items.
 */
class AlbumCoverRowContent(
    private val items: List<List<JSONObject>>,
    private val model: AppModel,
    private val allPhotos: List<*>,
    private val albumId: MutableState<String>
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    // One row of album covers; a row holding a single album is padded with an equally weighted spacer
    private val rowContent: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val rowItems = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { album ->
                val cardModifier = Modifier.weight(1f)
                // Keyed on albumId and album, so the click handler is rebuilt only when either
                // changes; optString keeps null out of albumId.
                val onAlbumClick = remember(albumId, album) {
                    { albumId.value = album.optString("id") }
                }

                AlbumCoverCard(model, album, allPhotos, cardModifier, onAlbumClick)
            }
            // Without this spacer the lone card's weight would stretch it across the full row
            // width.
            if (rowItems.size == 1) {
                Spacer(
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // A compiled composable lambda takes the composer and change flags as trailing parameters.
        // Class.cast checks only the interface: Kotlin's own cast also checks the arity a composable
        // lambda reports (2), and fails.
        @Suppress("UNCHECKED_CAST")
        (Function4::class.java as Class<Function4<LazyItemScope, Int, Composer, Int, Unit>>).cast(rowContent)(scope, index, composer, changed)
    }
}
