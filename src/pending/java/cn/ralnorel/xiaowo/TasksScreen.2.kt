package cn.ralnorel.xiaowo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun TasksScreen(model: AppModel) {
    // remember keeps these flags across recompositions but not across activity recreation.
    val showLegacyTasks = remember { mutableStateOf(false) }
    val showLegacyPrompt = remember { mutableStateOf(false) }
    val pendingTask = remember { mutableStateOf<JSONObject?>(null) }
    val showManualTaskDialog = remember { mutableStateOf(false) }
    val confirmingLegacyTask = remember { mutableStateOf<JSONObject?>(null) }
    val completingTask = remember { mutableStateOf<JSONObject?>(null) }

    val tasks = filterForegroundTasks(model.tasks)
    val legacyTasks = model.legacyTasks
    val visibleLegacyTasks = filterForegroundLegacyTasks(legacyTasks)

    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            TasksHeader(
                model,
                showManualTaskDialog,
                showLegacyTasks,
                tasks,
                visibleLegacyTasks,
                pendingTask
            )
        }

        // The count comes from the unfiltered legacy list, so it can be higher than the number of
        // rows the legacy view shows.
        if (legacyTasks.isNotEmpty()) {
            item {
                // A tap only raises the prompt flag. It does not switch the list to the legacy
                // view.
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
                        Text("${legacyTasks.size} 件旧版小事待确认")
                        Text("查看  ›")
                    }
                }
            }
        }

        // Either legacy rows or regular rows plus suggestions are shown, never both.
        if (showLegacyTasks.value) {
            // With an empty list, items() adds nothing, so this line is the only row.
            if (visibleLegacyTasks.isEmpty()) item { EmptyLine("没有等待确认的记录。") }
            // Lazy-list keys must be unique within the list, so identity() must never return the
            // same value for two rows. Only one branch is emitted at a time, so legacy and regular
            // keys never share a pass.
            items(visibleLegacyTasks, key = { identity(it) }) { item ->
                CollapsibleLegacyTaskItem(
                    item = item,
                    enabled = !model.busy,
                    showCompleteButton = true,
                    onMarkComplete = { confirmingLegacyTask.value = item }
                )
            }
        } else {
            if (tasks.isEmpty()) item { EmptyLine("还没有小事。\n术语：小事。写在心里也没关系。") }
            items(tasks, key = { identity(it) }) { item ->
                CollapsibleLegacyTaskItem(
                    title = taskTitle(item),
                    meta = taskMeta(item),
                    kind = item.optString("kind", ""),
                    icon = item.optString("icon", ""),
                    enabled = !model.busy,
                    showCompleteButton = true,
                    onEdit = { pendingTask.value = item },
                    onMarkComplete = { completingTask.value = item }
                )
            }

            // Suggestions that prefill a new task with the tapped title
            item {
                Column(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("找一点灵感", style = MaterialTheme.typography.titleSmall)
                    listOf(
                        "一起做一顿早餐",
                        "去附近的公园散步",
                        "拍一张今天的合照"
                    ).forEach { item ->
                        val onClick = remember(item) { { pendingTask.value = json("title" to item) } }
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

}
