package cn.ralnorel.xiaowo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

fun tasksScreenItemContent(
    items: List<JSONObject>,
    model: AppModel,
    selectedState: MutableState<in JSONObject>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val task = items[index]
    val onClick = remember(task) { TasksScreenSelect(task, selectedState) }
    MemoryRow(model, task, onClick)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}
