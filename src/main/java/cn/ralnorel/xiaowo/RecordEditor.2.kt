package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

// Top-level helpers of the record editor. They read and write individual Compose
// state values, assemble the draft JSON from them, and decide whether leaving the
// editor clears the draft or asks for confirmation first.
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readTitle(state: MutableState<String>): String = state.value

private fun readCompletionNote(state: MutableState<String>): String = state.value

private fun readOccurredOn(state: MutableState<String>): String = state.value

private fun readMediaIds(state: MutableState<List<String>>): List<String> = state.value

private fun readLocalUris(state: MutableState<List<String>>): List<String> = state.value

private fun readSharedPhotosMap(state: MutableState<Map<String, JSONObject>>): Map<String, JSONObject> = state.value

/**
 * Reads through intValue, the unboxed accessor of MutableIntState.
 */
private fun readRevision(state: MutableIntState): Int = state.intValue

private fun readConfirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readDiscardFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeDiscardFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readLeaveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLeaveFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSaveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeSaveFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readSharedPhotos(state: MutableState<Boolean>): Boolean = state.value

private fun writeSharedPhotos(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readDraftText(state: MutableState<String>): String = state.value

private fun readSubmittedBody(state: MutableState<JSONObject>): JSONObject = state.value

/**
 * Reads every state once, at call time, into one draft object. media_ids and local_uris become
 * JSON arrays, revision is stored as a plain Int, and submitted_body is nested as an object.
 */
private fun draftValue(
    title: MutableState<String>,
    completionNote: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    localUris: MutableState<List<String>>,
    revision: MutableIntState,
    sharedPhotos: MutableState<Boolean>,
    submittedBody: MutableState<JSONObject>
): JSONObject = json(
    "title" to title.value,
    "completion_note" to completionNote.value,
    "occurred_on" to occurredOn.value,
    "media_ids" to JSONArray(mediaIds.value),
    "local_uris" to JSONArray(localUris.value),
    "revision" to revision.intValue,
    "shared_photos" to sharedPhotos.value,
    "submitted_body" to submittedBody.value
)

private fun leave(
    busy: Boolean,
    hasPhotos: Boolean,
    hasLocal: Boolean,
    m: AppModel,
    draftKey: String,
    onLeave: () -> Unit,
    confirm: MutableState<Boolean>
) {
    // While busy, leaving does nothing at all. The draft is not cleared and no confirmation is
    // requested.
    if (busy) return
    // The draft is dropped without asking only when both flags are false. If either one is true,
    // leaving goes to confirmation instead.
    if (!hasPhotos && !hasLocal) {
        // The draft under draftKey is cleared before onLeave runs.
        m.clearDraft(draftKey)
        onLeave()
    } else {
        // Only the confirmation flag is raised here. The draft is left untouched and onLeave is
        // not called.
        confirm.value = true
    }
}
