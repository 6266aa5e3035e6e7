/*
 * Shows one photo in a full-screen dialog, where the user can page through a list, edit the
 * caption, move the photo to the recycle bin, or open or link the memory that holds it.
 * PhotoDetail keeps only the id of the shown photo. On each recomposition it looks that id up in
 * model.state's media first, then in photos, and finally falls back to the photo it was opened
 * with. Menu choices set flags that open PhotoCaptionEditor, a trash confirmation or
 * PhotoMemoryLinker next to the main dialog. The editor remembers the revision the edit started
 * from and refuses to save while the state holds a different one.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Button labels and dialog titles below are read from this holder under a shorter name.
 */
private typealias AlbumLabels = ComposableSingletonsAlbumsScreen

/**
 * One photo, full size, with its caption. [photos] is the sequence "上一张/下一张" pages through;
 * [openMemory] opens the memory that holds the photo ("看这次记录"), or is null where that memory is
 * already open. Opened from a memory, the photo can't be moved to the recycle bin.
 */
@Composable
fun PhotoDetail(
    model: AppModel,
    photo: JSONObject,
    close: () -> Unit,
    canDelete: Boolean = true,
    photos: List<JSONObject> = listOf(photo),
    openMemory: ((String) -> Unit)? = null,
) {
    // Keyed on the opening photo's id, so a caller passing a different photo resets the position
    // to it. Paging changes only this id.
    var currentId by remember(identity(photo)) { mutableStateOf(identity(photo)) }
    // The state's copy wins, so a saved caption and its new revision show at once.
    val current = items(model.state, "media").firstOrNull { identity(it) == currentId }
        ?: photos.firstOrNull { identity(it) == currentId } ?: photo
    // The result is -1 when the shown id isn't in photos. Both paging buttons then stay disabled:
    // previous needs index > 0, and next needs index in 0 until size - 1.
    val index = photos.indexOfFirst { identity(it) == currentId }
    // Only the first memory whose media_ids lists the photo is used for viewing.
    val memory = items(model.state, "memories").firstOrNull { ids(it, "media_ids").contains(currentId) }
    // The caller's permission comes first. For example, canDelete = false hides the trash item
    // even for the photo's creator. Otherwise a personal copy, or being the photo's created_by, is
    // enough.
    val deletable = canDelete && (model.state.optBoolean("personal_copy", false) || sameId(current, "created_by", model.userId))
    var menu by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var trashing by remember { mutableStateOf(false) }
    var linking by remember { mutableStateOf(false) }
    // Set just before the delete is sent and cleared whenever a menu action starts. Once the model
    // is no longer busy and the dialog is still open, model.message shows as the error.
    var failed by remember { mutableStateOf(false) }
    // usePlatformDefaultWidth = false lets the surface's fillMaxSize cover the whole screen
    // instead of the platform dialog width.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = close, content = AlbumLabels.closeText)
                    Spacer(Modifier.weight(1f))
                    Box {
                        TextButton(onClick = { menu = true }, enabled = !model.busy, content = AlbumLabels.moreText)
                        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                            DropdownMenuItem(text = AlbumLabels.editCaptionText, onClick = { menu = false; failed = false; editing = true })
                            if (deletable) {
                                DropdownMenuItem(text = AlbumLabels.moveToTrashText, onClick = { menu = false; failed = false; trashing = true })
                            }
                        }
                    }
                }
                // The full image, not the thumbnail, is fitted uncropped into the remaining
                // height.
                PrivatePhoto(model, current, thumbnail = false, modifier = Modifier.fillMaxWidth().weight(1f), crop = false)
                if (text(current, "caption").isNotBlank()) Text(text(current, "caption"), style = MaterialTheme.typography.bodyLarge)
                // take(10) keeps only the leading ten characters of created_at. A shorter value
                // shows whole.
                MessageText("${memberName(model, text(current, "created_by"))} · ${text(current, "created_at").take(10)}")
                if (photos.size > 1) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // photos[index - 1] is read only when the button is enabled, which needs
                        // index ≥ 1. For example, with 3 photos and index 0 the counter reads "1 /
                        // 3", previous is off and next is on.
                        TextButton(onClick = { currentId = identity(photos[index - 1]) }, enabled = index > 0, content = AlbumLabels.previousText)
                        Text("${index + 1} / ${photos.size}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { currentId = identity(photos[index + 1]) }, enabled = index in 0 until photos.size - 1, content = AlbumLabels.nextText)
                    }
                }
                // With a memory but no openMemory (already inside that memory), neither button
                // shows. Without a memory, linking is offered.
                if (memory != null && openMemory != null) {
                    TextButton(onClick = { openMemory(identity(memory)) }, content = AlbumLabels.viewRecordText)
                } else if (memory == null) {
                    TextButton(onClick = { linking = true }, enabled = !model.busy, content = AlbumLabels.linkToMyTaskText)
                }
                if (failed && !model.busy && !editing) {
                    Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    // The editor and the dialogs below sit outside the full-screen Dialog and draw over it.
    if (editing) PhotoCaptionEditor(model, current, { editing = false })
    // The request carries the photo's current revision. Only a successful delete closes the detail
    // view; on failure the error shows via failed.
    if (trashing) AlertDialog(
        onDismissRequest = { trashing = false },
        confirmButton = {
            TextButton(enabled = !model.busy, onClick = {
                trashing = false
                failed = true
                model.mutate("/media/${identity(current)}?revision=${current.optInt("revision")}", "DELETE") { close() }
            }) { AlbumLabels.moveToTrashText() }
        },
        dismissButton = { TextButton(onClick = { trashing = false }, content = AlbumLabels.keepText) },
        title = AlbumLabels.moveToTrashTitle,
    )
    // After linking, the linked memory is opened when the caller supplied openMemory. Otherwise
    // only the linker closes.
    if (linking) PhotoMemoryLinker(model, current, { linking = false }) { linked ->
        linking = false
        openMemory?.invoke(identity(linked))
    }
}

/** "照片备注": PATCH /media/{id} with the caption and the revision it was edited from. */
@Composable
private fun PhotoCaptionEditor(model: AppModel, photo: JSONObject, close: () -> Unit) {
    // Caption and revision are keyed on the photo id, so switching photos discards the typed text
    // and the starting revision.
    var caption by remember(identity(photo)) { mutableStateOf(text(photo, "caption")) }
    var revision by remember(identity(photo)) { mutableIntStateOf(photo.optInt("revision")) }
    var saving by remember { mutableStateOf(false) }
    // Someone saved this photo since the edit began: the newer caption shows until it is checked.
    val conflict = photo.optInt("revision") != revision
    // Dismissing is ignored while a request runs, so the dialog can't vanish mid-save.
    AlertDialog(
        onDismissRequest = { if (!model.busy) close() },
        confirmButton = {
            TextButton(enabled = !model.busy && !conflict, onClick = {
                saving = true
                model.mutate("/media/${identity(photo)}", "PATCH", json("caption" to caption.trim(), "revision" to revision)) { close() }
            }) { Text(if (model.busy) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !model.busy, content = AlbumLabels.cancelText) },
        title = AlbumLabels.captionTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Field(caption, { caption = it }, "写一句备注", single = false, enabled = !model.busy)
                if (conflict) {
                    MessageText("这张照片的备注刚被改过：${text(photo, "caption")}")
                    // Adopting the newer revision clears the conflict but keeps the typed caption.
                    // The next save then overwrites the newer caption.
                    TextButton(onClick = { revision = photo.optInt("revision") }, content = AlbumLabels.keepMyInputText)
                }
                // saving is never reset. After any finished save attempt that leaves the dialog
                // open, model.message is shown as the failure.
                if (saving && !model.busy) {
                    Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
