/*
 * Renders the albums tab as one LazyColumn whose contents follow saved state. A non-blank page
 * shows the upload queue or the recycle bin, an open album shows its photos, and otherwise view
 * picks albums, experiences or all photos. Photos are the "media" items of model.state, split into
 * live ones (blank deleted_at) and trashed ones; experiences are built from the memories and the
 * live photo ids. Photo detail, the album editor, the photo arranger, the delete confirmation and
 * the memory detail are drawn after the list, each driven by its own state holder. runAction waits
 * for model.busy to clear before it reports a result.
 */
package cn.ralnorel.xiaowo

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shorter name for the holder of the fixed composable contents (labels, empty-state items, the end
 * spacer) used below.
 */
private typealias Labels = ComposableSingletonsAlbumsScreen

/**
 * The albums tab: albums, experiences (memories with photos) and all photos; an album's photos,
 * the upload queue and the recycle bin each take the list's place; a photo opens PhotoDetail.
 */
@Composable
fun AlbumsScreen(model: AppModel) {
    // 0 shows albums, 1 shows experiences and any other value shows all photos; the value is the
    // index of the chip that sets it.
    var view by rememberSaveable { mutableIntStateOf(0) }
    // "" shows the tabs, "uploads" shows the queue and "trash" shows the recycle bin; these are
    // checked before the album, so either one covers an open album.
    var page by rememberSaveable { mutableStateOf("") }
    // "" means no album is open; an id that matches no album (for example after deletion) leaves
    // album null, so the tabs show.
    val albumId = rememberSaveable { mutableStateOf("") }
    // Handed to the photo items; when it names a current experience, PhotoDetail pages through
    // that experience's photos. Plain remember, so it is lost when the activity is recreated.
    val selectedExperienceId = remember { mutableStateOf("") }
    // The photo shown in PhotoDetail; null hides it.
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // A non-blank id opens MemoryDetail, or a notice if the memory is gone.
    val openedMemoryId = rememberSaveable { mutableStateOf("") }
    // Each of the next four drives one dialog: creating for a new album, and editing, arranging
    // and deleting each hold the album to act on, with null closing that dialog.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var arranging by remember { mutableStateOf<JSONObject?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    // Includes trashed items, which the recycle bin and albumPhotos read.
    val media = items(model.state, "media")
    // Newest upload first, as the hint under "全部照片" says.
    val live = media.filter { text(it, "deleted_at").isBlank() }.sortedByDescending { text(it, "created_at") }
    // Only live photos are keyed, so lookups of trashed ids return null; if two photos share an
    // identity, associateBy keeps the later one.
    val photoById = live.associateBy { identity(it) }
    val memories = items(model.state, "memories")
    // Each memory becomes a source with its id, dates and media_ids, and the live photo ids are
    // passed along with them.
    val experiences = albumExperiences(
        memories.map { PhotoExperienceSource(identity(it), text(it, "occurred_on"), text(it, "created_at"), ids(it, "media_ids")) },
        photoById.keys,
    )
    val albums = items(model.state, "albums")
    // Looked up again on every composition, so edits to the album in model.state show at once.
    val album = albums.firstOrNull { identity(it) == albumId.value }
    // Cancelling the picker gives an empty list, so page stays as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        // As AlbumPhotoEditor does: the queue outlives the picker, so the read permission is kept.
        uris.forEach { runCatching { model.context.contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        model.addUploads(uris)
        if (uris.isNotEmpty()) page = "uploads"
    }
    // Every page shares this one list, so padding and spacing are the same throughout.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Order matters: the upload and trash pages win over an open album, and an open album wins
        // over the tabs.
        when {
            page == "uploads" -> uploadQueue(model, { page = "" }) { picker.launch(arrayOf("image/*")) }
            page == "trash" -> {
                backRow("回收站") { page = "" }
                val trashed = media.filter { text(it, "deleted_at").isNotBlank() }
                // The empty notice comes before the (zero) items, so an empty bin shows only the
                // notice.
                if (trashed.isEmpty()) item(content = Labels.emptyTrashItem)
                // Keyed by identity so rows keep their state when items are restored;
                // personal_copy defaults to false when absent.
                items(trashed.size, { identity(trashed[it]) }) { AlbumsScreenItemContent(trashed, model, model.state.optBoolean("personal_copy", false))(this, it) }
            }
            album != null -> {
                backRow(text(album, "title")) { albumId.value = "" }
                item {
                    Row {
                        TextButton(onClick = { editing = album }, content = Labels.albumInfoText)
                        TextButton(onClick = { arranging = album }) { Text("整理照片") }
                        TextButton(onClick = { deleting = album }, content = Labels.deleteAlbumText)
                    }
                }
                // Three photos per row; for example, 7 photos give rows of 3, 3 and 1.
                val rows = albumPhotos(album, media).chunked(3)
                items(rows.size) { AlbumPhotoItem(rows, model, selectedExperienceId, selected)(this, it) }
            }
            else -> {
                // A pending-count button appears only while the queue is non-empty, and the
                // weighted spacer pushes the recycle bin to the end of the row.
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = { picker.launch(arrayOf("image/*")) }) { Text("上传照片") }
                        if (model.uploads.isNotEmpty()) TextButton(onClick = { page = "uploads" }) { Text("待上传 ${model.uploads.size}") }
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { page = "trash" }) { Text("回收站") }
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chip's index is the value view takes, so this order must match the
                        // when below.
                        listOf(Labels.byAlbumText, Labels.byExperienceText, Labels.allPhotosText).forEachIndexed { index, label ->
                            FilterChip(selected = view == index, onClick = { view = index }, label = label)
                        }
                    }
                }
                when (view) {
                    0 -> {
                        item { TextButton(onClick = { creating = true }) { Text("新建相册") } }
                        // Two albums per row; an odd count leaves a last row with one album, which
                        // AlbumCoverRowContent pads with a spacer.
                        val rows = albums.chunked(2)
                        // AlbumCoverRowContent implements the compiled form of the item lambda
                        // (scope, index, composer, change flags), so it is cast to the composable
                        // type that items expects.
                        @Suppress("UNCHECKED_CAST")
                        items(rows.size, itemContent = AlbumCoverRowContent(rows, model, media, albumId) as @Composable LazyItemScope.(Int) -> Unit)
                    }
                    1 -> {
                        // With no experiences, the only entry is a button that switches to all
                        // photos.
                        if (experiences.isEmpty()) item { TextButton(onClick = { view = 2 }, content = Labels.linkFromAllPhotosText) }
                        items(experiences.size, { experiences[it].memoryId }) { ExperienceItemContent(experiences, memories, model, openedMemoryId, selectedExperienceId, photoById, selected)(this, it) }
                        // Shows the hint when at least one live photo belongs to no experience;
                        // the check costs live photos times experiences.
                        if (live.any { photo -> experiences.none { identity(photo) in it.photoIds } }) {
                            item { TextButton(onClick = { view = 2 }, content = Labels.unlinkedPhotosText) }
                        }
                    }
                    else -> {
                        item(content = Labels.allPhotosOrderNote)
                        if (live.isEmpty()) item(content = Labels.noPhotosItem)
                        val rows = live.chunked(3)
                        items(rows.size) { AlbumPhotoItem(rows, model, selectedExperienceId, selected)(this, it) }
                    }
                }
            }
        }
        // The trailing spacer follows every page.
        item(content = Labels.listEndSpacer)
    }
    // If selectedExperienceId names no current experience, the sequence falls back to the album
    // and then to all live photos.
    selected.value?.let { photo ->
        // Paging runs through what the photo was opened from: its experience, the album or all photos.
        val sequence = experiences.firstOrNull { it.memoryId == selectedExperienceId.value }?.photoIds?.mapNotNull(photoById::get)
            ?: album?.let { albumPhotos(it, media) } ?: live
        // Opening a memory closes the photo first, then sets openedMemoryId, which opens
        // MemoryDetail below.
        PhotoDetail(model, photo, { selected.value = null }, photos = sequence, openMemory = { selected.value = null; openedMemoryId.value = it })
    }
    if (creating) AlbumEditor(model, null, { creating = false }) { created ->
        // "创建并选照片": the new album opens with its photo editor.
        creating = false
        // Opening the new album and its photo editor together; the album shows in the list once
        // model.state contains it.
        albumId.value = identity(created)
        arranging = created
    }
    editing?.let { AlbumEditor(model, it, { editing = null }) { editing = null } }
    arranging?.let { AlbumPhotoEditor(model, it, { arranging = null }) { arranging = null } }
    deleting?.let { target ->
        ConfirmDialog("删除这本相册？", "照片仍保留在全部照片里。", {
            // The dialog closes before the request starts.
            deleting = null
            // The album's revision goes in the query; on success albumId is cleared, so the list
            // returns to the tabs.
            model.mutate("/albums/${identity(target)}?revision=${target.optInt("revision")}", "DELETE") { albumId.value = "" }
        }) { deleting = null }
    }
    if (openedMemoryId.value.isNotBlank()) {
        // The memory may have left model.state while its id was saved; in that case the alert
        // below is shown.
        val memory = memories.firstOrNull { identity(it) == openedMemoryId.value }
        if (memory != null) MemoryDetail(model, memory, { openedMemoryId.value = "" })
        else AlertDialog(
            onDismissRequest = { openedMemoryId.value = "" },
            confirmButton = { TextButton(onClick = { openedMemoryId.value = "" }, content = Labels.backToAlbumsText) },
            title = Labels.recordGoneTitle,
            text = Labels.recordGoneText,
        )
    }
}

/**
 * One list item: the back icon and a title cut to one line with an ellipsis.
 */
private fun LazyListScope.backRow(title: String, back: () -> Unit) = item {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = back, content = Labels.backToAlbumsIcon)
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The photos picked but not yet uploaded, each with its caption; uploaded ones leave the queue. */
private fun LazyListScope.uploadQueue(model: AppModel, back: () -> Unit, pickMore: () -> Unit) {
    backRow("待上传") { back() }
    // A copy, so the count, the keys and the rows all read the same list during this build.
    val queued = model.uploads.toList()
    if (queued.isEmpty()) item(content = Labels.noUploadsItem)
    // The raw value is the key, so each queued item needs a distinct one.
    items(queued.size, { queued[it].first }) { index ->
        val (raw, caption) = queued[index]
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            LocalPhoto(model, raw, Modifier.size(96.dp).clip(MaterialTheme.shapes.medium))
            Column(Modifier.weight(1f)) {
                // Caption edits go through CaptionUploadAction and are locked while the model is
                // busy.
                Field(caption, CaptionUploadAction(model, raw), "备注（可选）", enabled = !model.busy)
                // Shows a status line only when the model holds one for this item.
                model.uploadStatus[raw]?.let { MessageText(it) }
                Row {
                    TextButton(onClick = UploadAction(model, raw, caption), enabled = !model.busy) { UploadButtonText(model, raw)(this) }
                    TextButton(onClick = RemoveUploadAction(model, raw), enabled = !model.busy, content = Labels.removeFromUploadsText)
                }
            }
        }
    }
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Picking more is disabled once 9 items are queued; for example, 8 queued leaves it
            // enabled and 9 disables it.
            TextButton(onClick = pickMore, enabled = queued.size < 9, content = Labels.pickMorePhotosText)
            // "全部上传" appears only when something is queued.
            if (queued.isNotEmpty()) OutlinedButton(onClick = { model.uploadPending() }, enabled = !model.busy) { Text("全部上传") }
        }
    }
}

/** An empty list's heading and hint. */
@Composable
fun AlbumEmpty(title: String, hint: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        LineSymbol("photo", modifier = Modifier.size(36.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/** One album in the grid: its cover (albumCover), title, date and photo count. */
@Composable
fun AlbumCoverCard(model: AppModel, album: JSONObject, allPhotos: List<*>, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // allPhotos is untyped, so entries that are not JSONObject are dropped before the cover and
    // the count are worked out.
    val photos = allPhotos.filterIsInstance<JSONObject>()
    val cover = albumCover(album, photos)
    Column(modifier.clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        val square = Modifier.fillMaxWidth().aspectRatio(1f).clip(MaterialTheme.shapes.medium)
        // With no cover, a plain square with the photo symbol keeps the card's shape.
        if (cover != null) PrivatePhoto(model, cover, true, square)
        else Box(square.background(MaterialTheme.colorScheme.surfaceContainer), contentAlignment = Alignment.Center) { LineSymbol("photo") }
        Text(text(album, "title"), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        // A blank event date is dropped: with no date the line reads "5 张", and with a date it
        // reads "<date> · 5 张".
        MessageText(listOf(text(album, "event_date"), "${albumPhotos(album, photos).size} 张").filter(String::isNotBlank).joinToString(" · "))
    }
}

/** A row of up to three square thumbnails; short rows keep the three columns. */
@Composable
fun AlbumPhotoRow(model: AppModel, row: List<JSONObject>, onClick: (JSONObject) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        row.forEach { photo ->
            PrivatePhoto(model, photo, true, Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.small).clickable { onClick(photo) })
        }
        // Each missing photo becomes an equally weighted spacer; for example, one photo gets two
        // spacers, so it keeps a third of the width.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** One experience: the memory's date and title (opening the memory) over its photos. */
@Composable
fun ExperienceAlbumCard(
    model: AppModel,
    memory: JSONObject,
    item: AlbumExperience,
    photos: List<JSONObject>,
    onOpenMemory: () -> Unit,
    onSelectExperience: (JSONObject) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpenMemory)) {
            // Falls back from occurredOn to month to "以前的一次".
            MessageText(item.occurredOn?.toString() ?: item.month.ifBlank { "以前的一次" })
            Text(text(memory, "title"), style = MaterialTheme.typography.titleMedium)
        }
        // Three thumbnails per row; tapping any of them passes that photo to onSelectExperience.
        photos.chunked(3).forEach { row -> AlbumPhotoRow(model, row, onSelectExperience) }
        // The trashed-count line appears only when the count is positive.
        if (item.unavailablePhotoCount > 0) MessageText("另有 ${item.unavailablePhotoCount} 张已移入回收站")
    }
}

/** The check mark of a selected photo, inside its round badge. */
@Composable
fun SelectionBadge(selected: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The box fills the badge either way; only a selected photo gets the mark.
        if (selected) Text("✓", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelMedium)
    }
}

/** Moves a photo out of the recycle bin through RestoreAction; the flag turns true on success. */
internal fun AppModel.restorePhoto(photo: JSONObject): State<Boolean> =
    mutableStateOf(false).also { RestoreAction(this, photo, mutableStateOf(false), it)() }

/** Starts [work] and, once the model is idle again, tells [onFinished] whether it succeeded. */
internal fun AppModel.runAction(work: (AppModel) -> State<Boolean>, onFinished: (Boolean) -> Unit) {
    // work runs first and at once; its flag is kept to be read later.
    val succeeded = work(this)
    // Main.immediate starts the coroutine without a dispatch when the caller is already on the
    // main thread.
    CoroutineScope(Dispatchers.Main.immediate).launch {
        // snapshotFlow emits the current busy value first, so if work left the model idle, this
        // returns at once.
        snapshotFlow { busy }.first { !it }
        // The flag is read once, at the moment the model becomes idle.
        onFinished(succeeded.value)
    }
}
