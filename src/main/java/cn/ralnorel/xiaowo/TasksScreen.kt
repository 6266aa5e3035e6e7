/*
 * Renders the task tab: a lazy list that shows either wanted and in-progress tasks or saved
 * memories, with dialogs for editing tasks, writing, revising, viewing and deleting memories, and
 * confirming pending legacy tasks. TasksScreen reads the model's JSON state, splits tasks by
 * status, sorts memories and owns the dialog states. It hands the MutableState holders to
 * buildTaskList, whose taps set them, and the next recomposition shows the matching dialog. Task
 * and memory changes go through AppModel extensions that build JSON bodies carrying the task's
 * revision and call model.mutate. MemoryDetail marks another user's memory as read once per
 * revision.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.size
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem

// Task list screen with the dialogs for editing tasks and for recording, viewing and deleting memories.
@Composable
fun TasksScreen(model: AppModel) {
    // optBoolean yields false when the key is missing or is not a boolean.
    val personal = model.state.optBoolean("personal_copy")
    // This flag and showCreate use rememberSaveable, so they survive recreation. The JSONObject
    // states below use plain remember and are reset, since a JSONObject can't go into saved state
    // without a Saver.
    // The list sets these through their state holders; the dialogs below read them as variables.
    val showRecordsState = rememberSaveable { mutableStateOf(false) }
    var showRecords by showRecordsState
    val showPendingState = remember { mutableStateOf(false) }
    var showPending by showPendingState
    val editTaskState = remember { mutableStateOf<JSONObject?>(null) }
    var editTask by editTaskState
    val showCreateState = rememberSaveable { mutableStateOf(false) }
    var showCreate by showCreateState
    val editRecordState = remember { mutableStateOf<JSONObject?>(null) }
    var editRecord by editRecordState
    // Only the dialogs inside this function set updateRecord, so unlike the others it needs no
    // state holder for the list.
    var updateRecord by remember { mutableStateOf<JSONObject?>(null) }
    val viewRecordState = remember { mutableStateOf<JSONObject?>(null) }
    var viewRecord by viewRecordState
    val deleteRecordState = remember { mutableStateOf<JSONObject?>(null) }
    var deleteRecord by deleteRecordState
    // Tasks with origin direct_record are dropped before any split. They never reach the banner,
    // the list, the task_id lookups below or the delete message.
    val tasks = model.state.items("tasks").filter { it.text("origin") != "direct_record" }
    val pending = tasks.filter { it.text("status") == "pending_confirmation" }
    // Only these two statuses reach the list. A task with any other status outside
    // pending_confirmation is shown nowhere on this screen.
    val active = tasks.filter { it.text("status") in listOf("wanted", "in_progress") }
    // Newest first, by occurrence date or else creation time
    val records = model.state.items("memories").sortedWith(
        compareByDescending<JSONObject> { it.text("occurred_on").ifBlank { it.text("created_at") } }
    )
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // pending goes in as legacyTasks and active as tasks. editRecordState is passed as
        // completingTask, so marking a task complete puts the task into editRecord and opens
        // RecordEditor with it as the draft.
        buildTaskList(pending, records, active, model, showRecordsState, showCreateState, showPendingState, editTaskState, editRecordState, viewRecordState)
    }
    // TaskEditor leaves the composition when editTask returns to null, so each opening seeds its
    // fields afresh from the task.
    editTask?.let { task -> TaskEditor(model, task) { editTask = null } }
    // A new memory has neither a draft nor a parent. After saving, the list switches to records
    // and the saved memory opens in the detail dialog.
    if (showCreate) RecordEditor(model, null, null, { showCreate = false }) { memory -> showCreate = false; showRecords = true; viewRecord = memory }
    // editRecord holds a task, set by a row's complete button or by the detail's back-to-task
    // action. Its memory is written with the task as the draft.
    editRecord?.let { draft -> RecordEditor(model, draft, null, { editRecord = null }) { saved -> editRecord = null; showRecords = true; viewRecord = saved } }
    // updateRecord holds an existing memory that is passed as the parent. Saving it reopens the
    // detail but leaves the list mode unchanged.
    updateRecord?.let { parent ->
        RecordEditor(model, null, parent, { updateRecord = null }) { saved ->
            updateRecord = null
            viewRecord = saved
        }
    }
    viewRecord?.let { selected ->
        // Prefer the latest loaded revision of the selected memory
        val current = records.firstOrNull { it.identity() == selected.identity() && it.optInt("revision", 0) >= selected.optInt("revision", 0) } ?: selected
        // For example, if the selected copy has revision 2 and the loaded list holds revision 3 of
        // the same id, revision 3 is shown. If the list holds only revision 1, or lacks the id,
        // the selected object is used.
        MemoryDetail(
            model,
            current,
            { viewRecord = null },
            { viewRecord = null; updateRecord = current },
            { deleteRecord = current },
            task@{
                // The linked task is searched only among the filtered tasks. If it is absent, the
                // action returns and the detail stays open.
                val task = tasks.firstOrNull { it.identity() == current.text("task_id") } ?: return@task
                viewRecord = null
                // The detail closes first, then RecordEditor opens with the linked task as its
                // draft.
                editRecord = task
            },
        )
    }
    // The confirmation is drawn on top of the detail: delete sets deleteRecord but leaves
    // viewRecord set.
    deleteRecord?.let { selected ->
        var closeAfterSuccess by remember(selected.identity()) { mutableStateOf(false) }
        // The message always says the album photos stay. It adds that the original task stays too
        // when the memory's task_id matches a listed task.
        val scope = if (tasks.any { it.identity() == selected.text("task_id") }) "相册中的照片和原来的小事会保留。" else "相册中的照片会保留。"
        // Both the viewRecord and deleteRecord holders are handed to the model, so the delete call
        // can close the dialogs itself. Outside taps are ignored while a request is running.
        AlertDialog(
            onDismissRequest = { if (!model.busy) deleteRecord = null },
            confirmButton = {
                TextButton(
                    onClick = { closeAfterSuccess = true; model.deleteRecord(selected, viewRecordState, deleteRecordState) },
                    enabled = !model.busy,
                ) { Text(if (model.busy) "删除中…" else "删除记录") }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteRecord = null },
                    enabled = !model.busy,
                ) { Text("取消") }
            },
            title = { Text("这条记录要删除吗？") },
            text = { Text(scope) },
        )
    }
    // The flag stays set after the pending list empties, so the dialog then shows its done message
    // until it is closed.
    if (showPending) PendingTasks(model, pending) { showPending = false }
}

// The tab's list: the header with its two filters and add buttons, the banner of tasks waiting for
// confirmation, then either the records or the wanted tasks with suggestions. Taps set the screen's
// states, which open its dialogs.
fun LazyListScope.buildTaskList(
    legacyTasks: List<JSONObject>,
    records: List<JSONObject>,
    tasks: List<JSONObject>,
    model: AppModel,
    showRecords: MutableState<Boolean>,
    showCreateRecord: MutableState<Boolean>,
    showLegacyPrompt: MutableState<Boolean>,
    editTask: MutableState<JSONObject?>,
    completingTask: MutableState<JSONObject?>,
    viewRecord: MutableState<JSONObject?>,
) {
    // The header gets the record and create holders and the editTask holder, so its buttons can
    // switch the list or open the editors.
    item {
        TasksHeader(
            model,
            showCreateRecord,
            showRecords,
            tasks,
            records,
            editTask
        )
    }

    // The banner counts the tasks waiting for confirmation and opens their dialog.
    if (legacyTasks.isNotEmpty()) {
        item {
            // A tap only raises the prompt flag. It does not switch the list.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showLegacyPrompt.value = true },
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The count is the size of the pending list passed in, not of all tasks.
                    Text("${legacyTasks.size} 件旧版小事待确认")
                    Text("查看  ›")
                }
            }
        }
    }

    // Either the records or task rows plus suggestions are shown, never both.
    if (showRecords.value) {
        // When records is empty, the placeholder is added and the items call below adds nothing,
        // since its count is zero.
        if (records.isEmpty()) item(content = ComposableSingletonsTasksScreen.noRecordsItem)
        // Lazy-list keys must be unique within the list, so identity() must never return the
        // same value for two rows. Only one branch is emitted at a time, so record and task
        // keys never share a pass.
        items(records.size, TasksScreenRecordKey({ identity(it as JSONObject) }, records), TasksScreenRecordContentType(TasksScreenItemDefaultContentType, records), tasksScreenItemContent(records, model, viewRecord))
    } else {
        // The placeholder and the items call are independent: an empty list yields only the
        // placeholder.
        if (tasks.isEmpty()) item(content = ComposableSingletonsTasksScreen.noTasksItem)
        // Rows are disabled while the model is busy, so no second edit or record can start during
        // a request.
        items(tasks, key = { identity(it) }) { item ->
            CollapsibleTaskItem(
                title = taskTitle(item),
                meta = taskMeta(item),
                kind = item.optString("kind", ""),
                icon = item.optString("icon", ""),
                enabled = !model.busy,
                showCompleteButton = true,
                onEdit = { editTask.value = item },
                onMarkComplete = TasksScreenRecordTask(item, completingTask)
            )
        }

        // Suggestions that prefill a new task with the tapped title
        item {
            Column(
                modifier = Modifier.padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("找一点灵感", style = MaterialTheme.typography.titleSmall)
                // Each tap opens TaskEditor with a seed that holds only a title. With no identity
                // it counts as a new task, and saving it posts it. The onClick lambda is
                // remembered per title, so recomposition reuses it.
                listOf(
                    "一起做一顿早餐",
                    "去附近的公园散步",
                    "拍一张今天的合照"
                ).forEach { item ->
                    val onClick = remember(item) { { editTask.value = json("title" to item) } }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !model.busy, onClick = onClick)
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        Text("＋", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }

    }
}

/**
 * An empty-state block: a title in titleMedium, then the body line drawn by MessageText.
 */
@Composable
fun TaskEmpty(
    title: String,
    body: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        MessageText(body)
    }
}

/**
 * Edits one task in an AlertDialog. Its title, note, revision and delete confirmation live here,
 * and TaskEditorContent and TaskEditorActions change them through callbacks. The seed's revision
 * is the version the save or delete is based on.
 */
@Composable
private fun TaskEditor(
    model: AppModel,
    seed: JSONObject,
    onClose: () -> Unit
) {
    // These states are remembered without keys, so they are read from the seed only on the first
    // composition of this dialog.
    var title by remember { mutableStateOf(text(seed, "title")) }
    var note by remember { mutableStateOf(text(seed, "note")) }
    var revision by remember { mutableIntStateOf(seed.optInt("revision")) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A seed without an identity, such as a suggestion, is a new task: the title reads as adding
    // and the delete entry is hidden.
    val exists = identity(seed).isNotBlank()
    // The same task as it currently stands in the loaded list, if it is there.
    val currentTask = items(model.state, "tasks")
        .firstOrNull { identity(it) == identity(seed) }
    // The editor's revision is compared with the loaded copy's. Example: the editor opens at
    // revision 4 and a refresh brings 5, so conflict is true. Save is then disabled, delete is
    // hidden and a reload button appears. Reloading sets the revision to 5 and clears the
    // conflict. A new task has no loaded copy, so it never conflicts.
    val conflict = currentTask?.let { current ->
        revision != current.optInt("revision")
    } ?: false
    // A tap outside is ignored while a request is running. The dismiss button closes through
    // onClose but is disabled during that time.
    val dismiss: () -> Unit = remember(model, onClose) {
        {
            if (!model.busy) {
                onClose()
            }
        }
    }
    AlertDialog(
        onDismissRequest = dismiss,
        title = {
            Text(if (exists) "编辑小事" else "添一件想做的小事")
        },
        text = {
            TaskEditorContent(
                model = model,
                conflict = conflict,
                currentTask = currentTask,
                title = title,
                note = note,
                onTitleChange = { value -> title = value },
                onNoteChange = { value -> note = value },
                onRevisionChange = { value -> revision = value },
                onConfirmDeleteChange = { value -> confirmDelete = value }
            )
        },
        confirmButton = {
            TaskEditorActions(
                model = model,
                exists = exists,
                conflict = conflict,
                task = seed,
                title = title,
                note = note,
                revision = revision,
                confirmDelete = confirmDelete,
                onConfirmDeleteChange = { value -> confirmDelete = value },
                onDone = onClose
            )
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                enabled = !model.busy
            ) {
                Text("收起")
            }
        }
    )
}

@Composable
private fun TaskEditorContent(
    model: AppModel,
    conflict: Boolean,
    currentTask: JSONObject?,
    title: String,
    note: String,
    onTitleChange: (String) -> Unit,
    onNoteChange: (String) -> Unit,
    onRevisionChange: (Int) -> Unit,
    onConfirmDeleteChange: (Boolean) -> Unit
) {
    // The column scrolls, so the notices, both fields and the reload button stay reachable on
    // short screens.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // AppModel.feedback always returns an empty string, so NoticeText draws nothing here.
        NoticeText(model.feedback)
        // The model's message, which a failed request fills in.
        MessageText(model.error)
        if (conflict) {
            NoticeText("清单刚和页面不一样。已载入最新内容，先看一眼再决定。")
        }
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("这件事") },
            singleLine = true,
            enabled = !model.busy
        )
        OutlinedTextField(
            value = note,
            onValueChange = onNoteChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("小提醒") },
            minLines = 2,
            enabled = !model.busy
        )
        // Reloading copies the loaded title, note and revision into the editor and cancels any
        // pending delete confirmation. With equal revisions, conflict turns false on the next
        // recomposition.
        if (conflict && currentTask != null) {
            TextButton(
                onClick = {
                    onTitleChange(text(currentTask, "title"))
                    onNoteChange(text(currentTask, "note"))
                    onRevisionChange(currentTask.optInt("revision"))
                    onConfirmDeleteChange(false)
                },
                enabled = !model.busy
            ) {
                Text("重新载入")
            }
        }
    }
}

@Composable
private fun TaskEditorActions(
    model: AppModel,
    exists: Boolean,
    conflict: Boolean,
    task: JSONObject,
    title: String,
    note: String,
    revision: Int,
    confirmDelete: Boolean,
    onConfirmDeleteChange: (Boolean) -> Unit,
    onDone: () -> Unit
) {
    // The row has two modes, switched by confirmDelete: a cancel and final-delete pair, or the
    // delete entry and the save button.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (confirmDelete) {
            TextButton(
                onClick = {
                    onConfirmDeleteChange(false)
                },
                enabled = !model.busy
            ) {
                Text("算了")
            }
            // The delete carries the editor's revision, which can be older than the loaded one
            // only if the editor was not reloaded.
            Button(
                onClick = {
                    model.deleteTask(identity(task), revision, onDone)
                },
                enabled = !model.busy
            ) {
                Text(if (model.busy) "正在删除" else "确认删除")
            }
        } else {
            // Deleting is offered only for a task that already exists and does not conflict with
            // the loaded copy.
            if (exists && !conflict) {
                TextButton(
                    onClick = {
                        onConfirmDeleteChange(true)
                    },
                    enabled = !model.busy
                ) {
                    Text("删除这件事")
                }
            }
            // saveTask trims the text, but the button already stays disabled for a title of only
            // whitespace, because isNotBlank ignores spaces.
            Button(
                onClick = {
                    model.saveTask(
                        identity(task),
                        title,
                        note,
                        revision,
                        onDone
                    )
                },
                enabled = title.isNotBlank() && !model.busy && !conflict
            ) {
                Text(if (model.busy) "正在保存" else if (exists) "保存" else "添上")
            }
        }
    }
}

/**
 * Alternative field set that works on caller-owned MutableState holders instead of callbacks, so a
 * save button can read the same holders at click time.
 */
@Composable
private fun TaskEditorFields(
    model: AppModel,
    hasRemoteUpdate: Boolean,
    editingItem: JSONObject?,
    editTitle: MutableState<String>,
    editNote: MutableState<String>,
    showSaveError: MutableState<Boolean>,
    editRevision: MutableIntState
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The change lambdas are remembered with no keys, so they keep writing to the holders
        // passed on the first composition.
        Field(
            value = editTitle.value,
            change = remember { { value: String -> editTitle.value = value } },
            label = "想一起做什么",
            enabled = !model.busy,
        )
        Field(
            value = editNote.value,
            change = remember { { value: String -> editNote.value = value } },
            label = "一点想法（可选）",
            single = false,
            enabled = !model.busy,
        )
        // The error shows only after a save was tried and the request has ended. While busy it is
        // hidden.
        if (showSaveError.value && !model.busy) {
            Text(model.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Callers must pass a non-null editingItem whenever hasRemoteUpdate is true, because the
        // next line dereferences it with !!.
        if (hasRemoteUpdate) {
            MessageText("这件小事刚有更新。最新内容：${editingItem!!.text("title")} · ${editingItem.text("note")}")
            // Adopt the server's revision so the next save is based on the latest version
            TextButton(onClick = remember(editingItem) { { editRevision.intValue = editingItem.optInt("revision") } }) {
                Text("使用最新版本继续编辑")
            }
        }
    }
}

/**
 * Saves through model.mutate: POST to /tasks for a new task, PATCH to /tasks/{id} with the
 * revision for an edit. dismissEditor runs when the server accepts it.
 */
@Composable
private fun TaskEditorSaveButton(
    model: AppModel,
    hasRemoteUpdate: Boolean,
    isEditing: Boolean,
    editingItem: JSONObject?,
    dismissEditor: () -> Unit,
    editTitle: MutableState<String>,
    editNote: MutableState<String>,
    editRevision: MutableIntState,
    showSaveError: MutableState<Boolean>
) {
    TextButton(
            onClick = remember(isEditing, model, editingItem, dismissEditor) {
                {
                    // The text and revision are read from the holders when clicked, so the
                    // remembered lambda never sends stale input even though they are not among its
                    // keys.
                    val payload = json("title" to editTitle.value.trim(), "note" to editNote.value.trim())
                    if (isEditing) payload.put("revision", editRevision.intValue)
                    // The error flag is set before the request starts, so TaskEditorFields can
                    // show the outcome once busy turns false.
                    showSaveError.value = true
                    model.mutate(
                        path = if (isEditing) "/tasks/${editingItem?.identity()}" else "/tasks",
                        method = if (isEditing) "PATCH" else "POST",
                        body = payload,
                        done = { dismissEditor() },
                    )
                }
            },
            enabled = editTitle.value.isNotBlank() && !model.busy && !hasRemoteUpdate,
        ) { Text(if (model.busy) "保存中…" else "保存") }
}

// Draws one memory row: its date, title, completion note and author,
// plus a private photo when a non-deleted linked media item exists.
@Composable
fun MemoryRow(model: AppModel, memory: JSONObject, open: () -> Unit) {
    // The memory's linked media ids come back as strings from ids(), so they compare with
    // identity() values as text.
    val mediaIds = memory.ids("media_ids")
    // The first item in the model's media list whose id is linked and that has no deleted_at is
    // chosen. The order of that list decides which photo shows.
    val media =
        items(model.state, "media").firstOrNull {
            it.identity() in mediaIds &&
                it.text("deleted_at").isBlank()
        }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(
                vertical = 8.dp
            ),
        horizontalArrangement =
            Arrangement.spacedBy(
                14.dp
            ),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement =
                Arrangement.spacedBy(
                    5.dp
                )
        ) {
            Text(
                memoryDate(
                    memory
                ),
                color =
                    MaterialTheme.colorScheme.primary,
                style =
                    MaterialTheme.typography.bodySmall
            )
            Text(
                memory.text("title"),
                style =
                    MaterialTheme.typography.titleMedium
            )
            // The completion note is cut to three lines with an ellipsis. A blank note takes no
            // line.
            if (memory.text("completion_note").isNotBlank()) Text(
                memory.text("completion_note"),
                maxLines = 3,
                overflow =
                    TextOverflow.Ellipsis,
                style =
                    MaterialTheme.typography.bodyMedium
            )
            Text(
                memoryAuthor(
                    model,
                    memory
                ),
                color =
                    MaterialTheme.colorScheme.onSurfaceVariant,
                style =
                    MaterialTheme.typography.bodySmall
            )
        }
        // Without a usable media item the row has no photo cell, and the text column takes the
        // full width.
        if (media != null) PrivatePhoto(
            model,
            media,
            true,
            Modifier
                .size(
                    84.dp
                )
                .clip(
                    MaterialTheme.shapes.medium
                )
        )
    }
}

// Shows a memory in a dialog. A memory created by another user is marked as read,
// at most once per memory revision.
@Composable
fun MemoryDetail(model: AppModel, memory: JSONObject, close: () -> Unit, edit: (() -> Unit)? = null, delete: (() -> Unit)? = null, again: (() -> Unit)? = null) {
    val menuOpen = remember { mutableStateOf(false) }
    val previewPhoto = remember { mutableStateOf<JSONObject?>(null) }
    val id = memory.identity()
    // Keyed by the memory id, so the publish dialog closes when a different memory is shown.
    val showPublish = remember(id) { mutableStateOf(false) }
    val revision = memory.optInt("revision")
    // Keyed by identity and revision, so a new revision of the memory may send its read mark
    // again.
    var attemptedRead by remember(memory.identity(), revision) { mutableStateOf(false) }
    val mine = memory.sameId("created_by", model.userId)
    val personalCopy = model.state.optBoolean("personal_copy", false)
    val legacy = memory.optBoolean("legacy")
    val busy = model.busy
    // The effect reruns when id, revision or busy change. Example: the memory opens while the
    // model is busy, so the check fails. When busy turns false the effect runs again and sends the
    // read mark. attemptedRead is set before the call, so later busy toggles send nothing more.
    LaunchedEffect(id, revision, busy) { if (!personalCopy && !mine && !legacy && model.userId !in memory.ids("read_by") && !model.busy && !attemptedRead) { attemptedRead = true; model.mutate("/memories/${memory.identity()}/read") } }
    // usePlatformDefaultWidth is false, so the surface spans the screen width minus its 12 dp
    // padding.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = MaterialTheme.shapes.large) {
            memoryDetailBody(memory, model, personalCopy, mine, legacy, again, showPublish, close, edit, delete, menuOpen, previewPhoto)
        }
    }
    // The preview opens from the grid and has deletion disabled.
    previewPhoto.value?.let { attachment -> PhotoDetail(model, attachment, { previewPhoto.value = null }, canDelete = false) }
    if (showPublish.value) WebsitePublishDialog(model, memory, { showPublish.value = false })
}

/**
 * The detail dialog's content. isKept is the personal-copy flag and onAction is the back-to-task
 * callback.
 */
@Composable
private fun memoryDetailBody(
    memory: JSONObject,
    model: AppModel,
    isKept: Boolean,
    isMine: Boolean,
    isLegacy: Boolean,
    onAction: (() -> Unit)?,
    showPublish: MutableState<Boolean>,
    onClose: () -> Unit,
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    menuOpen: MutableState<Boolean>,
    photoPreview: MutableState<JSONObject?>,
) {
    val titleStyle = MaterialTheme.typography.headlineSmall
    Column(
        // 回忆内容可能很长，限制高度并允许滚动阅读。
        modifier = Modifier.padding(18.dp).heightIn(max = 720.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose, content = ComposableSingletonsTasksScreen.recordCloseText)
            Text("这次记录", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // The manage menu appears only for the user's own memory or a personal copy, and only
            // when at least one of edit and delete was given.
            if (isMine || isKept) {
                if (onEdit != null || onDelete != null) {
                    Box {
                        TextButton(onClick = { menuOpen.value = true }) { Text("管理") }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            memoryDetailMenuContent(onEdit, onDelete, menuOpen)
                        }
                    }
                }
            }
        }
        Text(
            memoryDate(memory),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(text(memory, "title"), style = titleStyle)
        if (text(memory, "completion_note").isNotBlank()) Text(text(memory, "completion_note"), style = MaterialTheme.typography.bodyLarge)
        val mediaIds = memory.ids("media_ids")
        val allPhotos = items(model.state, "media")
        // 一行固定三格，真实照片数量决定留出多少空位。
        mediaIds.chunked(3).forEach { rowIds ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                rowIds.forEach { sharedId ->
                    val photo = allPhotos.firstOrNull { identity(it) == sharedId }
                    // An id with no media item left gets a grey square with a removed-photo label
                    // instead.
                    if (photo == null) {
                        Box(
                            Modifier.weight(1f).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceContainer),
                            contentAlignment = Alignment.Center,
                        ) { Text("照片已移除", style = MaterialTheme.typography.bodySmall) }
                    } else {
                        // A photo with deleted_at set is still drawn but cannot be tapped to
                        // preview.
                        val revoked = text(photo, "deleted_at").isNotBlank()
                        PrivatePhoto(
                            model = model,
                            photo = photo,
                            thumbnail = true,
                            modifier = Modifier.weight(1f).aspectRatio(1f).clip(MaterialTheme.shapes.small).clickable(enabled = !revoked) {
                                photoPreview.value = photo
                            },
                        )
                    }
                }
                // Example: five ids give rows of three and two. The second row gets one spacer, so
                // its cells keep the same width as those above.
                repeat(3 - rowIds.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
            }
        }
        MessageText(memoryAuthor(model, memory))
        if (isKept) MessageText("这是你保留的独立副本，之后的编辑或删除不会影响对方的副本。")
        if (isMine && !isLegacy && !isKept) {
            // Any reader other than the current user counts as the other person having seen it.
            val statusText = if (memory.ids("read_by").any { it != model.userId }) "对方已看过这次记录" else "对方还没读到这里"
            Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The back-to-task button appears only when a callback is given and the linked task still
        // exists, is not a direct record and is not waiting for confirmation.
        onAction?.takeIf { _ -> items(model.state, "tasks").any { identity(it) == text(memory, "task_id") && text(it, "origin") != "direct_record" && text(it, "status") != "pending_confirmation" } }?.let {
            OutlinedButton(it, enabled = !model.busy) { Text("回到这件事") }
        }
        // Publishing with photos and a caption is offered only to the memory's creator.
        if (isMine) {
            HorizontalDivider()
            OutlinedButton(
                onClick = { showPublish.value = true },
                enabled = !model.busy,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("添加照片和配文") }
            Text(
                "先挑选照片和配文，预览后再决定发布。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Menu entries of the memory detail; each closes the menu before running its action.
@Composable
private fun ColumnScope.memoryDetailMenuContent(
    onEdit: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    menuOpen: MutableState<Boolean>
) {
    onEdit?.let { DropdownMenuItem(text=ComposableSingletonsTasksScreen.editRecordText, onClick={ menuOpen.value = false; it() }) }
    onDelete?.let { DropdownMenuItem(text=ComposableSingletonsTasksScreen.deleteRecordText, onClick={ menuOpen.value = false; it() }) }
}

/**
 * The dialog lists the given tasks and closes only through its close button or an outside tap.
 * Actions on an entry leave it open.
 */
@Composable
private fun PendingTasks(model: AppModel, list: List<JSONObject>, close: () -> Unit) {
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("关闭") } },
        title = ComposableSingletonsTasksScreen.legacyPendingTitle,
        text = {
            Column(
                Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                MessageText("这些记录沿用原来的确认方式。新记录保存后即可回看。")
                if (list.isEmpty()) MessageText("已经处理好了。")
                list.forEach { task ->
                    Column(verticalArrangement=Arrangement.spacedBy(6.dp)) {
                        Text(text(task,"title"), style=MaterialTheme.typography.titleSmall)
                        if(text(task,"completion_note").isNotBlank()) Text(text(task,"completion_note"))
                        // The submitter can withdraw the entry; anyone else confirms it.
                        val mine = sameId(task, "submitted_by", model.userId)
                        // The action sends the task's transition through startTransition,
                        // withdrawing for the submitter and confirming for anyone else.
                        TextButton(onClick = { model.pendingTasksAction(task, mine) }, enabled = !model.busy) {
                            Text(if (mine) "撤回待确认" else "确认这次完成")
                        }
                    }
                }
            }
        },
    )
}

// Sends the task's transition: withdraw when asked, otherwise confirm, with the task's current revision.
private fun startTransition(model: AppModel, task: JSONObject, withdraw: Boolean) {
    // The revision is read from the task as loaded, so the transition is based on the version this
    // dialog shows.
    model.mutate("/tasks/${identity(task)}/transition", body = json("action" to if (withdraw) "withdraw" else "confirm", "revision" to task.optInt("revision")))
}

/**
 * Each element is turned into text by toString. Example: [3, "a"] gives ["3", "a"]. A missing key,
 * or one whose value is not an array, gives an empty list.
 */
fun JSONObject.ids(key: String): List<String> =
    optJSONArray(key)?.let { (0 until it.length()).map { index -> it.get(index).toString() } }.orEmpty()

/**
 * The extension above compiles to a static ids(JSONObject, String) on the JVM, so this top-level
 * function needs another JVM name to avoid a signature clash.
 */
@JvmName("idsOf")
fun ids(value: JSONObject, key: String): List<String> = value.ids(key)

/**
 * Memories without an occurred_on date show a fixed label saying the date is still to be added.
 */
private fun memoryDate(memory: JSONObject): String = memory.text("occurred_on").ifBlank { "以前的一次记录 · 日期待补" }

/**
 * A blank created_by gives only the history label. Otherwise the member's name is followed by a
 * note that they wrote it, plus the history mark for legacy memories.
 */
private fun memoryAuthor(model: AppModel, memory: JSONObject): String = if (memory.text("created_by").isBlank()) "历史记录" else "${memberName(model, memory.text("created_by"))} 记下${if (memory.optBoolean("legacy")) " · 历史记录" else ""}"

// One task row: its title, and while expanded (a tap on the row) its kind and meta line, then
// "记下这次" and the "更多" menu with the edit entry.
@Composable
fun CollapsibleTaskItem(
    title: String,
    meta: String = "",
    kind: String = "",
    icon: String = "",
    enabled: Boolean = true,
    showCompleteButton: Boolean = false,
    onEdit: () -> Unit = {},
    onMarkComplete: () -> Unit = {},
) {
    // The expanded and menu states are remembered inside each row, so every task row keeps its own
    // state.
    var expanded by remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable { expanded = !expanded }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // trim removes the leading space when the icon is empty.
            Text("$icon $title".trim(), style = MaterialTheme.typography.titleMedium)
            // Blank parts are dropped before joining. Example: an empty kind and the meta "想做 ·
            // note" give just the meta. When both are blank, no line is drawn.
            if (expanded) listOf(kind, meta).filter { it.isNotBlank() }.joinToString(" · ").takeIf { it.isNotBlank() }?.let { MessageText(it) }
        }
        // The complete button is drawn only when the caller asks for it. The task list always
        // does.
        if (showCompleteButton) OutlinedButton(onMarkComplete, enabled = enabled, content = ComposableSingletonsTasksScreen.recordThisTimeText)
        Box {
            TextButton(TasksScreenSetMenuTrue(menu), enabled = enabled, content = ComposableSingletonsTasksScreen.taskMoreText)
            DropdownMenu(menu.value, TasksScreenSetMenuFalse(menu)) {
                // The menu closes before onEdit runs, so it is already shut when the editor opens.
                DropdownMenuItem(text = ComposableSingletonsTasksScreen.editTaskText, onClick = { menu.value = false; onEdit() })
            }
        }
    }
}

fun taskTitle(task: JSONObject): String = text(task, "title")

/**
 * Any status other than in_progress is labelled as wanted. Example: in_progress with a blank note
 * gives "正在一起做", while wanted with the note "x" gives "想做 · x".
 */
fun taskMeta(task: JSONObject): String =
    listOf(if (text(task, "status") == "in_progress") "正在一起做" else "想做", text(task, "note")).filter { it.isNotBlank() }.joinToString(" · ")

// A notice line in the primary colour; a blank notice takes no line.
@Composable
fun NoticeText(value: String) {
    if (value.isNotBlank()) Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
}

// AppModel keeps one message line: a failed request sets it and a successful one clears it, so it
// is the editor's error. It keeps no separate notice.
val AppModel.error: String get() = message
/**
 * The getter always returns an empty string, so every NoticeText fed from it draws nothing.
 */
val AppModel.feedback: String get() = ""

// The task editor's save, as TaskEditorSaveButton sends it: a new task by POST, an edit by PATCH
// with the revision it was based on; done runs once the server accepted it.
fun AppModel.saveTask(id: String, title: String, note: String, revision: Int, done: () -> Unit) {
    // The title and note are trimmed before sending. A revision is added only for an existing
    // task.
    val payload = json("title" to title.trim(), "note" to note.trim())
    if (id.isNotBlank()) payload.put("revision", revision)
    // An existing id decides both the path and the method. done runs only inside the callback that
    // mutate takes.
    mutate(if (id.isNotBlank()) "/tasks/$id" else "/tasks", if (id.isNotBlank()) "PATCH" else "POST", payload) { done() }
}

/**
 * The revision travels in the query string, since a DELETE here sends no body.
 */
fun AppModel.deleteTask(id: String, revision: Int, done: () -> Unit) = mutate("/tasks/$id?revision=$revision", "DELETE") { done() }

/**
 * The submitter's action withdraws the pending task, and anyone else's confirms it.
 */
fun AppModel.pendingTasksAction(task: JSONObject, mine: Boolean) = startTransition(this, task, withdraw = mine)
