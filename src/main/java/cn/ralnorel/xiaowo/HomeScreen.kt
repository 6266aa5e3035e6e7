/*
 * Builds the couple's home screen as one scrolling column from the snapshot in model.state: a date
 * header, the names with a together-day count, a quick-record card, one task or memory prompt, the
 * pet corner, sorted anniversaries and the newest memory. Taps either call the navigation lambdas
 * passed in or set local state flags. Those flags open overlays (anniversary editor, delete
 * confirmation, pet room, record editor, memory detail), which are drawn after the column so they
 * sit on top of it. Mutations go through model.mutate, and the screen redraws when model.state
 * changes.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

/**
 * Every navigation callback defaults to a no-op. onInvitePartner falls back to onOpenSettings, so
 * a caller that gives only the settings route still has a working invite button.
 */
@Composable
fun HomeScreen(
    model: AppModel,
    onOpenTasks: () -> Unit = {},
    onOpenPlay: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    onOpenMemory: (String) -> Unit = {},
    onOpenAlbums: () -> Unit = {},
    onInvitePartner: () -> Unit = onOpenSettings,
) {
    // All lists and objects below are read fresh from this snapshot on each recomposition, so
    // nothing here caches server data between frames.
    val state = model.state
    val members = state.items("members")
    val today = today()
    val memories = state.items("memories")
    // 对方新记下、自己还没读过的回忆。
    val latestReceivedMemory = memories.firstOrNull { memory ->
        !memory.optBoolean("legacy") &&
            !memory.isNull("created_by") &&
            !memory.sameId("created_by", model.userId) &&
            !memory.ids("read_by").contains(model.userId)
    }
    val dailyQuestion = state.obj("question")
    // Tasks whose origin is direct_record are dropped before the status search, so they can never
    // become the home prompt.
    val tasks = state.items("tasks").filter { it.text("origin") != "direct_record" }
    // 优先级：伴侣申报的待确认 > 进行中 > 最近想做。
    val currentTask =
        tasks.firstOrNull { it.text("status") == "pending_confirmation" && !it.sameId("submitted_by", model.userId) }
            ?: tasks.firstOrNull { it.text("status") == "in_progress" }
            ?: tasks.firstOrNull { it.text("status") == "wanted" }
    val pet = state.obj("pet")
    // The two JSONObject holders use plain remember because a JSONObject cannot go into a
    // saved-state Bundle with the default saver. An open editor, delete prompt or detail view is
    // therefore lost on activity recreation, while the boolean flags below survive it.
    var editingAnniversary by remember { mutableStateOf<JSONObject?>(null) }
    var deletingAnniversary by remember { mutableStateOf<JSONObject?>(null) }
    var homePetOpen by rememberSaveable { mutableStateOf(false) }
    var anniversaryExpanded by rememberSaveable { mutableStateOf(false) }
    var createMemory by rememberSaveable { mutableStateOf(false) }
    var createdMemory by remember { mutableStateOf<JSONObject?>(null) }

    // 纪念日：置顶在前，尚未过去的在前，再按距离今天的远近排序。
    val anniversaries = state.items("anniversaries").sortedWith(
        compareByDescending<JSONObject> { it.optBoolean("pinned") }
            .thenBy { anniversary -> anniversaryDistance(anniversary, today).let { it < 0 || it == Long.MAX_VALUE } }
            .thenBy { anniversary ->
                anniversaryDistance(anniversary, today).let { if (it < 0) -it else it }
            },
    )
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
            // this Monday-first list from 0 to 6.
            Text(
                "${today.monthValue} 月 ${today.dayOfMonth} 日 · ${listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[today.dayOfWeek.value - 1]}",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
            // With fewer than two members, the same button switches to the invite label and the
            // invite callback.
            TextButton(
                onClick = if (members.size < 2) onInvitePartner else onOpenSettings,
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text(if (members.size < 2) "邀请另一半" else "我们")
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    members.joinToString("  &  ") { it.text("display_name") }.ifBlank { "我们的小窝" },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                val space = state.obj("space")
                val togetherDate = space.text("together_date")
                // Any exception from DateRules, such as a missing or malformed date, becomes null
                // so the when falls through to the later branches instead of crashing the screen.
                val togetherDays = runCatching { DateRules.togetherDays(togetherDate, today) }.getOrNull()
                when {
                    togetherDays != null && togetherDays > 0 -> Row(
                        verticalAlignment = Alignment.Bottom,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Text(
                            togetherDays.toString(),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.displaySmall,
                        )
                        Text(
                            "天 · 在一起",
                            modifier = Modifier.padding(bottom = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // validDate guards both LocalDate.parse calls, which would otherwise throw. A
                    // future date shows a countdown, for example 10 days from today reads as 10.
                    // Any other case ends in the settings prompt button.
                    validDate(togetherDate) && LocalDate.parse(togetherDate).isAfter(today) -> Text(
                        "距离约定还有 ${ChronoUnit.DAYS.between(today, LocalDate.parse(togetherDate))} 天",
                        style = MaterialTheme.typography.titleMedium,
                    )

                    else -> TextButton(onClick = onOpenSettings, contentPadding = PaddingValues(0.dp)) {
                        Text("把重要的日子写进来")
                    }
                }
            }
            CoupleAvatars(model, members, onInvitePartner)
        }

        // Disabled while model.busy so a new record cannot be started during a running mutation.
        Surface(
            onClick = { createMemory = true },
            enabled = !model.busy,
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.58f),
        ) {
            Text(
                "记下今天的一件小事",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(17.dp))
        HomeSectionHeading("今天一起", "小事清单", onOpenTasks)

        // The question block is shown only when the question object has a non-blank identity, so
        // an empty object hides it.
        if (dailyQuestion.identity().isNotBlank()) {
            HomeActionRow(
                icon = "play",
                label = "每日一问",
                title = dailyQuestion.text("prompt"),
                action = when {
                    dailyQuestion.optBoolean("revealed") -> "看答案"
                    dailyQuestion.optBoolean("closed") -> "已结束"
                    dailyQuestion.text("my_answer").isNotBlank() -> "等待对方"
                    else -> "去回答"
                },
                click = onOpenPlay,
            )
        }
        when {
            // An unread memory from the partner takes priority over any task, so at most one of
            // these three rows is shown.
            latestReceivedMemory != null -> HomeActionRow(
                icon = "check",
                label = "对方新记下的",
                title = latestReceivedMemory.text("title"),
                action = "看看这次",
                click = { onOpenMemory(latestReceivedMemory.identity()) },
            )
            currentTask != null -> {
                val status = currentTask.text("status")
                HomeActionRow(
                    icon = "check",
                    label = when (status) {
                        "in_progress" -> "正在一起做"
                        "pending_confirmation" -> "有一件待确认"
                        else -> "最近想做"
                    },
                    title = currentTask.text("title"),
                    action = "去看看",
                    click = onOpenTasks,
                )
            }

            else -> HomeActionRow(
                icon = "check",
                label = "一起做点什么",
                title = "挑一件想做的小事，给平常的一天留点期待。",
                action = "挑一件",
                click = onOpenTasks,
            )
        }
        Spacer(Modifier.height(20.dp))

        Surface(
            onClick = { homePetOpen = true },
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.43f),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 118.dp)
                    .padding(start = 15.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier
                        .weight(1f)
                        .padding(vertical = 15.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        pet.text("name", "小猫") + "的小角落",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        petLastCare(pet, members, model.userId),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The number of ids in cared_today picks the line: two or more, exactly one,
                    // or none.
                    val caredToday = pet.ids("cared_today").size
                    Text(
                        when {
                            caredToday >= 2 -> "今天，两个人都来过了  ›"
                            caredToday == 1 -> "今天已有一人来陪它  ›"
                            else -> "去陪它一会儿  ›"
                        },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                PetScene(
                    pet.optInt("stage", 1),
                    Modifier.width(124.dp).height(118.dp),
                    animate = true,
                    equipment = petEquipment(pet),
                )
            }
        }
        Spacer(Modifier.height(15.dp))

        // An empty JSONObject tells AnniversaryEditor to create a new day, while the menu below
        // passes an existing object for editing.
        HomeSectionHeading("值得记得的日子", "添加", { editingAnniversary = JSONObject() })
        if (anniversaries.isEmpty()) {
            TextButton(
                onClick = { editingAnniversary = JSONObject() },
                contentPadding = PaddingValues(0.dp),
            ) { Text("记下第一个值得一起记住的日子") }
        }
        // Collapsed, only the first item of the sorted list shows, which is the top pinned or
        // nearest upcoming day.
        val visibleAnniversaries = if (anniversaryExpanded) anniversaries else anniversaries.take(1)
        visibleAnniversaries.forEach { anniversary ->
            var menu by remember(anniversary.identity()) { mutableStateOf(false) }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // An unparseable date shows the placeholder month label and an empty day number
                // instead of throwing.
                val anniversaryDate = runCatching { LocalDate.parse(anniversary.text("date")) }.getOrNull()
                Column(Modifier.width(45.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (anniversaryDate == null) "日期" else "${anniversaryDate.monthValue}月",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        anniversaryDate?.dayOfMonth?.toString().orEmpty(),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                }
                Box(Modifier.width(1.dp).height(36.dp).background(MaterialTheme.colorScheme.outlineVariant))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        anniversary.text("title"),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        dayDescription(anniversary) +
                            if (anniversary.optBoolean("pinned")) " · 已置顶" else "",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Box {
                    TextButton(onClick = { menu = true }, contentPadding = PaddingValues(4.dp)) { LineSymbol("plus") }
                    DropdownMenu(menu, { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("编辑") },
                            onClick = { menu = false; editingAnniversary = anniversary },
                        )
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = { menu = false; deletingAnniversary = anniversary },
                        )
                    }
                }
            }
        }
        // The toggle appears only with two or more days. The count excludes the one always
        // visible, so three days read as "还有 2 个日子".
        if (anniversaries.size > 1) {
            TextButton(
                onClick = { anniversaryExpanded = !anniversaryExpanded },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(if (anniversaryExpanded) "收起日子" else "还有 ${anniversaries.size - 1} 个日子  ›")
            }
        }

        Spacer(Modifier.height(14.dp))
        HomeSectionHeading("留在我们这里", "共同相册", onOpenAlbums)
        // 最新一条回忆；封面取其第一张未删除的图片。
        val latestAlbumMemory = memories.firstOrNull()
        if (latestAlbumMemory == null) {
            TextButton(
                onClick = { createMemory = true },
                contentPadding = PaddingValues(0.dp),
            ) { Text("记下第一次\n一起经历的事") }
        } else {
            // Scans media ids in order and takes the first one that has a media record with a
            // blank deleted_at. A memory with no ids, or only deleted media, gets the placeholder
            // tile.
            val cover = latestAlbumMemory.ids("media_ids").firstNotNullOfOrNull { mediaId ->
                state.items("media").firstOrNull { it.identity() == mediaId && it.text("deleted_at").isBlank() }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onOpenMemory(latestAlbumMemory.identity()) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(13.dp),
            ) {
                if (cover != null) {
                    // The photo is drawn at 76dp while the placeholder box is 54dp, so the row
                    // height depends on whether a cover exists.
                    PrivatePhoto(model, cover, true, Modifier.size(76.dp).clip(MaterialTheme.shapes.medium))
                } else {
                    Box(
                        Modifier
                            .size(54.dp)
                            .clip(MaterialTheme.shapes.medium)
                            .background(MaterialTheme.colorScheme.surfaceContainer),
                        contentAlignment = Alignment.Center,
                    ) {
                        LineSymbol("check")
                    }
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        latestAlbumMemory.text("title"),
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (latestAlbumMemory.text("completion_note").isNotBlank()) {
                        Text(
                            latestAlbumMemory.text("completion_note"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(
                        latestAlbumMemory.text("occurred_on").ifBlank { "以前的一次" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text("›", color = MaterialTheme.colorScheme.primary)
            }
        }

        Spacer(Modifier.height(22.dp))
    }

    // Non-null editingAnniversary opens the editor, whose dismiss callback clears it. The same holder
    // serves both add, with an empty object, and edit.
    editingAnniversary?.let { day ->
        AnniversaryEditor(model, day) { editingAnniversary = null }
    }

    deletingAnniversary?.let { day ->
        ConfirmDialog(
            title = "删除纪念日",
            text = "删除「${day.text("title")}」后，双方都不再看到这个日子，相关提醒也会移除。",
            confirm = {
                model.mutate(
                    "/anniversaries/${day.identity()}?revision=${day.optInt("revision")}",
                    "DELETE",
                ) { deletingAnniversary = null }
            },
            close = { deletingAnniversary = null },
        )
    }

    if (homePetOpen) {
        // Each exit path clears homePetOpen before navigating, so the pet room does not reopen
        // over the tasks or play screen.
        PetRoom(
            model,
            { homePetOpen = false },
            { homePetOpen = false; onOpenTasks() },
            { homePetOpen = false; onOpenPlay() },
        )
    }

    // 新建回忆的开关随配置变更恢复。
    if (createMemory) {
        RecordEditor(
            model,
            close = { createMemory = false },
            done = { createMemory = false; createdMemory = it },
        )
    }
    createdMemory?.let { saved ->
        // 优先显示快照里同一条、版本不旧于刚保存的回忆。
        val memory = memories.firstOrNull { it.identity() == saved.identity() && it.optInt("revision") >= saved.optInt("revision") } ?: saved
        MemoryDetail(model, memory, { createdMemory = null })
    }
}

/**
 * A full-width clickable row of icon, label over title, and action text, always followed by a
 * faint divider. HomeScreen uses it for the daily question and for the single memory or task
 * prompt.
 */
@Composable
private fun HomeActionRow(
    icon: String,
    label: String,
    title: String,
    action: String,
    click: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = click)
            .padding(vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        LineSymbol(icon, modifier = Modifier.size(23.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            action,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.50f))
}

// 距下一次发生的天数；日期无法解析时排在最后。
private fun anniversaryDistance(item: JSONObject, currentDate: LocalDate): Long =
    runCatching {
        // Today gives 0. The sign comes straight from nextOccurrence, so a negative value marks a
        // date that is already past. Any exception yields Long.MAX_VALUE, which the sort puts with
        // the past days and, being the farthest, at their end.
        ChronoUnit.DAYS.between(
            currentDate,
            DateRules.nextOccurrence(item.text("date"), item.optBoolean("annual"), currentDate),
        )
    }.getOrDefault(Long.MAX_VALUE)

/**
 * A section title on the left and a text action on the right, spread apart with SpaceBetween. The
 * click is forwarded unchanged, so each call site chooses whether it navigates or opens a local
 * editor.
 */
@Composable
private fun HomeSectionHeading(
    title: String,
    action: String,
    click: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        TextButton(onClick = click, contentPadding = PaddingValues(horizontal = 2.dp)) {
            Text(action, style = MaterialTheme.typography.labelLarge)
        }
    }
}
