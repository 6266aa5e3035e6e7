/*
 * Draws one row in a lazy list of removed photos, as a composable function object that the list
 * calls with its item scope and index. Each row shows a placeholder thumbnail, the caption (or a
 * fallback text when the caption is blank) and a restore deadline worked out from the deleted_at
 * timestamp. A restore button appears only when personalCopy is true or the photo's created_by
 * matches model.userId. Tapping it marks the row busy and hands restorePhoto to model.runAction,
 * whose onFinished callback clears busy and decides whether the error line shows.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import org.json.JSONObject

class AlbumsScreenItemContent(
    private val items: List<JSONObject>,
    private val model: AppModel,
    private val personalCopy: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val photo = items[index]
        // Keyed on the photo's identity, so a different photo shown at the same index after the
        // list changes starts with no error flag.
        val showRestoreError = remember(photo.identity()) { mutableStateOf(false) }
        // Per-row flag that disables only this row's button and swaps its icon for a spinner,
        // while model.busy disables the buttons on every row.
        val busy = remember(photo.identity()) { mutableStateOf(false) }
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier =
                    Modifier
                        .size(60.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                contentAlignment = Alignment.Center,
            ) {
                LineSymbol(kind = "photo", description = "已移除照片")
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val caption = photo.text("caption")
                Text(
                    caption.ifBlank { "未写备注的照片" },
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Deleted photos can be restored for seven days after deletion.
                val deadline =
                    runCatching {
                        // toLocalDate keeps the parsed timestamp's own offset rather than the
                        // device zone, so the deadline is the calendar date seven days later in
                        // that offset. A missing value, a blank value or one without an offset
                        // throws, and that becomes "".
                        OffsetDateTime.parse(photo.text("deleted_at")).plusDays(7).toLocalDate().toString()
                    }.getOrDefault("")
                // A blank deadline means parsing failed, so the row falls back to the first ten
                // characters of the raw deleted_at text.
                MessageText(if (deadline.isBlank()) "移入于 ${photo.text("deleted_at").take(10)}" else "$deadline 前可恢复")
            }
            if (personalCopy || photo.sameId("created_by", model.userId)) {
                TextButton(
                    enabled = !model.busy && !busy.value,
                    onClick =
                        remember(photo, model, busy, showRestoreError) {
                            {
                                // The busy flag is set before runAction so the button disables at
                                // once and a second tap cannot start another restore. The previous
                                // error is also cleared.
                                busy.value = true
                                showRestoreError.value = false
                                // The onFinished callback clears busy and shows the error only
                                // when accepted is false.
                                model.runAction(
                                    work = { current -> current.restorePhoto(photo) },
                                    onFinished = { accepted ->
                                        busy.value = false
                                        showRestoreError.value = !accepted
                                    },
                                )
                            }
                        },
                    content = {
                        if (busy.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(12.dp),
                                strokeWidth = 1.dp,
                            )
                            Spacer(Modifier.width(3.dp))
                        } else {
                            LineSymbol(
                                kind = "restore",
                                description = "恢复",
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(Modifier.width(3.dp))
                        }
                        Text("恢复")
                    },
                )
            }
        }
        // The error line reads model.message as it is now, so it stays hidden while this row, the
        // model or a load is still running.
        if (showRestoreError.value && !busy.value && !model.busy && !model.loading) {
            Text(
                text = model.message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
