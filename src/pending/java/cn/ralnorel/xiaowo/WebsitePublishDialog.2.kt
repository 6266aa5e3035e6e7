package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

private fun titleOf(state: MutableState<String>): String = state.value

private fun descriptionOf(state: MutableState<String>): String = state.value

private fun occurredOnOf(state: MutableState<String>): String = state.value

private fun mediaIdsOf(state: MutableState<List<String>>): List<String> = state.value

private fun sourceRevisionOf(state: MutableIntState): Int = state.intValue

private fun pendingRecordOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun submittedBodyOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun operationIdOf(state: MutableState<String>): String = state.value

private fun publicationOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun listResultOf(state: MutableState<JSONObject?>): JSONObject? = state.value

private fun messageOf(state: MutableState<String>): String = state.value

private fun isListReady(state: MutableState<Boolean>): Boolean = state.value

private fun setListReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNotFound(state: MutableState<Boolean>): Boolean = state.value

private fun setNotFound(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * This snapshot is what writeDraft stores. It keeps the operation id and the frozen body next to
 * the edited fields, so an unconfirmed submission can be checked or resent later.
 */
private fun draft(
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
): JSONObject = json(
    "title" to title.value,
    "description" to description.value,
    "occurred_on" to occurredOn.value,
    "media_ids" to JSONArray(mediaIds.value),
    "source_revision" to sourceRevision.intValue,
    "operation_id" to operationId.value,
    "submitted_body" to submittedBody.value,
)

private fun saveDraft(
    model: AppModel,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
) {
    model.writeDraft(draftKey, draft(title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody))
}

private fun acceptResult(
    publication: MutableState<JSONObject?>,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
    pendingRecord: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    message: MutableState<String>,
    model: AppModel,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject,
) {
    setPublication(publication, record)
    setOperationId(operationId, record.text("operation_id"))
    setSubmittedBody(submittedBody, null)
    setPendingRecord(pendingRecord, null)
    setNotFound(notFound, false)
    setMessage(message, "")
    // This must come after the setters above, because saveDraft reads the current state values.
    // The saved draft then carries the server's operation id and no submitted body, so it holds
    // nothing left to resend.
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
}

private fun refresh(
    model: AppModel,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    message: MutableState<String>,
    listResult: MutableState<JSONObject?>,
    listReady: MutableState<Boolean>,
    operationId: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    pendingRecord: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
) {
    // Only one list load runs at a time. A refresh requested while one is loading is dropped, not
    // queued.
    if (loading.value) return
    loading.value = true
    message.value = ""
    model.load(
        "/website?memory_id=${record.identity()}",
        { loading.value = false; message.value = it },
    ) { result ->
        listResult.value = result
        listReady.value = true
        loading.value = false
        val publications = result.items("publications")
        val currentOperation = operationId.value
        // A publication that blocks new ones takes precedence over the one matching the current operation.
        val publicationRecord = publications.firstOrNull { websitePublicationBlocksNew(it.text("status")) }
            ?: publications.firstOrNull {
                // A blank current id never matches, even against a record whose operation_id text
                // is also blank.
                it.text("operation_id") == currentOperation && currentOperation.isNotBlank()
            }
        // When no record qualifies, publication and the pending state stay as they were.
        if (publicationRecord != null) {
            acceptResult(publication, operationId, submittedBody, pendingRecord, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, publicationRecord)
        }
    }
}

private fun query(
    model: AppModel,
    operationId: MutableState<String>,
    message: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    pendingRecord: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    listResult: MutableState<JSONObject?>,
    listReady: MutableState<Boolean>,
) {
    // Without an operation id there is nothing to look up, and the message is left as it was.
    if (operationId.value.isBlank()) return
    message.value = ""
    model.websiteAction("/website/publications/${operationId.value}", null, "GET") { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, pendingRecord, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            // This list reload is skipped if a load is already running.
            refresh(model, record, loading, message, listResult, listReady, operationId, publication, submittedBody, pendingRecord, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            // Only an ApiFailure with status 404 sets notFound. Any other error, or a null error,
            // clears it.
            notFound.value = error is ApiFailure && error.status == 404
            message.value = if (notFound.value) {
                "服务还没有保存这次发布请求。可以重试原提交，也可以重新预览后再决定。"
            } else {
                error?.message ?: "还没能核对到结果，请稍后重试。"
            }
        }
    }
}

private fun sendFrozen(
    model: AppModel,
    submittedBody: MutableState<JSONObject?>,
    message: MutableState<String>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    publication: MutableState<JSONObject?>,
    pendingRecord: MutableState<JSONObject?>,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    listResult: MutableState<JSONObject?>,
    listReady: MutableState<Boolean>,
) {
    // With no frozen body this returns before clearing the message or notFound.
    val frozen = submittedBody.value ?: return
    message.value = ""
    // A new send attempt clears the earlier not-found result.
    notFound.value = false
    // The draft is saved with the frozen body and operation id before sending, so the pending
    // submission is still on record if no callback ever arrives.
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    // The request gets its own object parsed from the frozen body's text, so nothing done to it
    // during the call can change what submittedBody holds for a later resend.
    model.websiteAction("/website/publications", JSONObject(frozen.toString())) { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, pendingRecord, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            refresh(model, record, loading, message, listResult, listReady, operationId, publication, submittedBody, pendingRecord, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            // On failure nothing is resent; the frozen body stays in state and the draft is saved
            // again so the user can check the result first.
            message.value = (error?.message ?: "暂未收到发布结果。") + "\n原提交已保留，请先核对结果；不会自动再发一篇。"
            saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
        }
    }
}

private fun retry(
    model: AppModel,
    operationId: MutableState<String>,
    message: MutableState<String>,
    publication: MutableState<JSONObject?>,
    submittedBody: MutableState<JSONObject?>,
    pendingRecord: MutableState<JSONObject?>,
    notFound: MutableState<Boolean>,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    record: JSONObject?,
    loading: MutableState<Boolean>,
    listResult: MutableState<JSONObject?>,
    listReady: MutableState<Boolean>,
) {
    if (operationId.value.isBlank()) return
    message.value = ""
    // The retry call sends no body and relies only on the stored operation id.
    model.websiteAction("/website/publications/${operationId.value}/retry") { result, error ->
        if (result != null) {
            acceptResult(publication, operationId, submittedBody, pendingRecord, notFound, message, model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, result)
            refresh(model, record, loading, message, listResult, listReady, operationId, publication, submittedBody, pendingRecord, notFound, draftKey, title, description, occurredOn, mediaIds, sourceRevision)
        } else {
            // A failed retry leaves notFound, submittedBody and the draft unchanged.
            message.value = error?.message ?: "重试结果待确认，请稍后核对。"
        }
    }
}

private fun guardedSaveThenInvoke(
    model: AppModel,
    function: () -> Unit,
    draftKey: String,
    title: MutableState<String>,
    description: MutableState<String>,
    occurredOn: MutableState<String>,
    mediaIds: MutableState<List<String>>,
    sourceRevision: MutableIntState,
    operationId: MutableState<String>,
    submittedBody: MutableState<JSONObject?>,
) {
    // While the model is busy, neither the save nor the action runs.
    if (model.busy) return
    // The draft is saved before the action, so state is on record even if the action fails.
    saveDraft(model, draftKey, title, description, occurredOn, mediaIds, sourceRevision, operationId, submittedBody)
    function()
}
