package cn.ralnorel.xiaowo

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

// Top-level helpers of the website publish dialog: the save-and-close action, the admin site
// opener, the date picker, the preview request and its result handling, and the preview reset.
// The dialog helpers they call from elsewhere:
//   private fun titleOf(state: MutableState<String>): String
//   private fun descriptionOf(state: MutableState<String>): String
//   private fun occurredOnOf(state: MutableState<String>): String
//   private fun mediaIdsOf(state: MutableState<List<String>>): List<String>
//   private fun revisionOf(state: MutableIntState): Int
//   private fun websiteOf(state: MutableState<JSONObject>): JSONObject
//   private fun setTitle(state: MutableState<String>, s: String)
//   private fun setDescription(state: MutableState<String>, s: String)
//   private fun setOccurredOn(state: MutableState<String>, s: String)
//   private fun setMediaIds(state: MutableState<List<String>>, list: List<String>)
//   private fun setRevision(state: MutableIntState, i: Int)
//   private fun setDraft(state: MutableState<JSONObject?>, draft: JSONObject?)
//   private fun setStatus(state: MutableState<String>, s: String)
//   by name only: saveDraft
private fun saveDraftAndInvoke(
    m: AppModel,
    t: String,
    ti: MutableState<String>,
    d: MutableState<String>,
    od: MutableState<String>,
    ids: MutableState<List<String>>,
    rev: MutableIntState,
    saving: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    onDone: () -> Unit
) {
    saveDraft(m, t, ti, d, od, ids, rev, saving, saveStatus)
    // onDone runs right after saveDraft returns, with no check of the save's result.
    onDone()
}

/** Opens the site's admin URL; failures are reported through the status state. */
private fun openAdminSite(
    l: AppModel,
    t: String,
    w: MutableState<JSONObject>,
    s: MutableState<String>
) = openWebsite(l, text(websiteOf(w), "admin_url"), t) { s.value = it }

/** Shows a date picker seeded with the current date value, falling back to today. */
private fun ColumnScope.showDatePicker(context: Context, od: MutableState<String>) {
    // An empty or unparsable date seeds the picker with today.
    val d = runCatching { LocalDate.parse(od.value) }.getOrElse { today() }
    // The picker counts months from 0 and LocalDate from 1, so March is passed as 2 and a picked 2
    // becomes month 3.
    DatePickerDialog(
        context,
        { _, y, m, day -> od.value = LocalDate.of(y, m + 1, day).toString() },
        d.year,
        d.monthValue - 1,
        d.dayOfMonth
    ).show()
}

/** Requests a publication preview; a preview that matches the request is adopted and saved as the draft. */
private fun previewDraft(
    memory: JSONObject,
    m: AppModel,
    status: MutableState<String>,
    rv: MutableIntState,
    ti: MutableState<String>,
    d: MutableState<String>,
    od: MutableState<String>,
    ids: MutableState<List<String>>,
    l: MutableState<JSONObject?>,
    t: String,
    saving: MutableState<Boolean>,
    saveStatus: MutableState<String>
) {
    // Clears any earlier message so it doesn't stay up during the new request.
    status.value = ""
    // Ids that are not numeric are dropped, so ["12", "a"] sends [12].
    val permitted = mediaIdsOf(ids).mapNotNull { it.toLongOrNull() }
    val requestBody = json(
        "memory_id" to memory.optLong("id"),
        "source_revision" to revisionOf(rv),
        "title" to titleOf(ti).trim(),
        "description" to descriptionOf(d).trim(),
        "occurred_on" to occurredOnOf(od),
        "media_ids" to JSONArray(permitted)
    )
    m.websiteAction("/website/publications/preview", requestBody) { response, failure ->
        val previewMedia = response?.let { ids(it, "media_ids") }.orEmpty()
        // The preview is adopted only if it has a fingerprint, names the same memory and the
        // revision that was sent, has a title and a valid date, and lists 1 to 9 media ids, all
        // from those sent.
        if (response == null || text(response, "preview_fingerprint").isBlank()
            || text(response, "memory_id") != identity(memory)
            || response.optInt("source_revision") != requestBody.optInt("source_revision")
            || text(response, "title").isBlank()
            || !validDate(text(response, "occurred_on"))
            || previewMedia.size !in 1..9
            || !previewMedia.all { it in ids(requestBody, "media_ids") }
        ) {
            status.value = failure?.message ?: "预览信息不完整，请重试。"
            // Only 403, 404 and 409 force a model refresh; other failures just show the message.
            if (failure is ApiFailure && failure.status in listOf(403, 404, 409)) m.refresh(true)
            return@websiteAction
        }
        ti.value = text(response, "title")
        d.value = text(response, "description")
        od.value = text(response, "occurred_on")
        ids.value = ids(response, "media_ids")
        rv.value = response.optInt("source_revision")
        l.value = response
        // The states are set first because saveDraft takes them and saves the adopted preview
        // values.
        saveDraft(m, t, ti, d, od, ids, rv, saving, saveStatus)
    }
}

/** Clears the stored preview and refreshes the model. */
private fun clearDraft(m: AppModel, l: MutableState<JSONObject?>) {
    l.value = null
    m.refresh()
}
