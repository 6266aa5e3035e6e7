package cn.ralnorel.xiaowo

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import java.time.LocalDate

// Saves the current draft, clears the draft name, closes the draft prompt and makes the form editable again.
private fun saveDraftAndReset(
    model: AppModel, mode: String, who: MutableState<String>, amount: MutableState<String>,
    hours: MutableState<String>, goods: MutableState<String>, date: MutableState<String>,
    ratingCount: MutableIntState, comment: MutableState<String>, notes: MutableState<String>,
    draftName: MutableState<String>, draftOpen: MutableState<Boolean>, editable: MutableState<Boolean>
) {
    model.writeDraft(mode, draftValue(who, amount, hours, goods, date, ratingCount, comment, notes))
    draftName.value = ""
    draftOpen.value = false
    editable.value = true
}

// Opens a date picker starting at the stored date, or at today when it can't be parsed.
private fun pickDate(scope: ColumnScope, context: Context, date: MutableState<String>) {
    // Any parse failure, including a blank stored date, falls back to today so the picker always
    // opens on a valid day.
    val current = try { LocalDate.parse(date.value) } catch (e: Throwable) { today() }
    DatePickerDialog(context, { _, year, month, day ->
        // The picker's month is zero-based.
        date.value = LocalDate.of(year, month + 1, day).toString()
    }, current.year, current.monthValue - 1, current.dayOfMonth).show()
}

/**
 * The flag picks which list loses the tag, and minus drops only its first occurrence. Assigning a
 * new list rather than mutating it is what lets Compose see the change.
 */
private fun removeTag(spending: Boolean, tag: String, tags: MutableState<List<String>>, otherTags: MutableState<List<String>>) {
    if (spending) {
        tags.value = tags.value - tag
    } else {
        otherTags.value = otherTags.value - tag
    }
}

private fun saveDraftThen(
    model: AppModel, mode: String, after: () -> Unit,
    who: MutableState<String>, amount: MutableState<String>, hours: MutableState<String>,
    goods: MutableState<String>, date: MutableState<String>, ratingCount: MutableIntState,
    comment: MutableState<String>, notes: MutableState<String>
) {
    // The draft is written before after() runs, so the callback sees the saved state.
    model.writeDraft(mode, draftValue(who, amount, hours, goods, date, ratingCount, comment, notes))
    after()
}

@Composable
private fun draftButtons(
    error: Boolean, model: AppModel, mode: String, onDraftSaved: () -> Unit,
    confirmVisible: MutableState<Boolean>
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // When error is set, only this button is offered.
        TextButton(onClick = { confirmVisible.value = false }) { Text(if (error) "继续确认" else "继续写") }
        if (!error) {
            // Discarding clears the stored draft for this mode before the callback runs.
            TextButton(onClick = {
                model.clearDraft(mode)
                onDraftSaved()
            }) { Text("确认放弃草稿", color = Color(0xFFC62828)) }
        }
    }
}
