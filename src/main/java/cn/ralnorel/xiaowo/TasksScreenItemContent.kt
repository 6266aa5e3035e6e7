/*
 * Builds the composable body for each row of a lazy task list. For a given index, it looks up that
 * record, draws it with MemoryRow and adds a divider below it. Clicking a row stores its record in
 * the selected state through TasksScreenSelect.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * The click handler is remembered per record, so a row keeps it across recompositions until its
 * record changes. An index outside records throws from the list lookup.
 */
fun tasksScreenItemContent(
    records: List<JSONObject>,
    model: AppModel,
    selectedState: MutableState<in JSONObject>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val memory = records[index]
    val onClick = remember(memory) { TasksScreenSelect(memory, selectedState) }
    MemoryRow(model, memory, onClick)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
