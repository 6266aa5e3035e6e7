/*
 * These pet-room helpers format the pet's latest care entry, follow the system animation setting,
 * and edit the pet's name. petLastCare takes the first recent_care entry, names the actor through
 * petActor and appends the time from petCareTime. petMotionEnabled keeps a Compose state in step
 * with the global animator duration scale through a ContentObserver. PetNameEditor sends a PATCH
 * to /pet that carries the revision it was based on, and it blocks saving once the shown pet's
 * revision moves on.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

@Composable private fun RowScope.SaveLabel() { Text("保存") }
@Composable private fun RowScope.CancelLabel() { Text("取消") }
@Composable private fun NameHint() { Text("给它一个名字") }
@Composable private fun RowScope.KeepEditingLabel() { Text("保留输入，继续编辑") }

/**
 * Care times are shown in this fixed zone, which is UTC+8, whatever the device zone is.
 */
private val petZone = ZoneId.of("Asia/Shanghai")

/**
 * Parses an ISO offset timestamp and converts it to petZone; for example, 23:30 at offset +00:00
 * becomes 07:30 the next day there. Any parse failure yields the fallback text.
 */
fun String.petCareTime() = runCatching {
    val value = OffsetDateTime.parse(this).atZoneSameInstant(petZone)
    val day = value.toLocalDate()
    // Day labels compare against today(): same day, previous day, month and day within the same
    // year, and otherwise the full date with year.
    val label = when {
        day == today() -> "今天"
        day == today().minusDays(1) -> "昨天"
        value.year == today().year -> value.format(DateTimeFormatter.ofPattern("M月d日"))
        else -> value.format(DateTimeFormatter.ofPattern("yyyy年M月d日"))
    }
    "$label ${value.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}.getOrDefault("时间暂不可用")

/**
 * actor_id is checked against me first, then against member identities; an unknown actor or a
 * blank display_name gives the generic partner label.
 */
fun petActor(event: JSONObject, members: List<JSONObject>, me: String) = when {
    text(event, "actor_id") == me -> "你"
    else -> members.firstOrNull { identity(it) == text(event, "actor_id") }
        ?.let { text(it, "display_name") }
        .orEmpty()
        .ifBlank { "另一半" }
}

fun petLastCare(pet: JSONObject, members: List<JSONObject>, me: String): String {
    // An empty recent_care list shows a placeholder instead of an actor and a time.
    val event = items(pet, "recent_care").firstOrNull() ?: return "窗边留着它的小角落"
    return "${petActor(event, members, me)}${petActionLabel(text(event, "action"))} · " +
        text(event, "created_at").petCareTime()
}

/**
 * A scale above zero counts as motion enabled; an unset value defaults to 1f and so counts as
 * enabled, while a read failure counts as disabled.
 */
private fun readMotionEnabled(resolver: ContentResolver) = runCatching {
    Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
}.getOrDefault(false)

@Composable
fun petMotionEnabled(): Boolean {
    val context = LocalContext.current
    val resolver = context.contentResolver
    // The setting is read once here; after that, updates come only from the observer.
    val enabled = remember { mutableStateOf(readMotionEnabled(resolver)) }
    DisposableEffect(resolver) {
        // The handler runs onChange on the main looper, so the state write happens on the main
        // thread; the observer is unregistered when resolver changes or the composable leaves
        // composition.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                enabled.value = readMotionEnabled(resolver)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return enabled.value
}

@Composable
fun PetNameEditor(
    model: AppModel,
    pet: JSONObject,
    close: () -> Unit,
    saved: (JSONObject) -> Unit,
) {
    var value by remember { mutableStateOf(text(pet, "name")) }
    // baseline is the revision the edit starts from. If the caller passes a pet with a different
    // revision, conflict turns on and Save is disabled until the user adopts that revision, and
    // the typed name is kept.
    var baseline by remember { mutableIntStateOf(pet.optInt("revision")) }
    val conflict = baseline != pet.optInt("revision")
    AlertDialog(
        onDismissRequest = close,
        title = { Text("给它换个名字") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Input is capped at 20 characters, so pasting 25 characters keeps the first 20.
                Field(value, { value = it.take(20) }, "名字", enabled = !model.busy)
                if (conflict) {
                    MessageText("宠物资料有更新，目前叫「${text(pet, "name")}」。")
                    TextButton(
                        onClick = { baseline = pet.optInt("revision") },
                    ) { Text("查看最新宠物") }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    model.mutate(
                        "/pet",
                        "PATCH",
                        json("name" to value.trim(), "revision" to baseline),
                        saved,
                    )
                },
                enabled = value.isNotBlank() && !model.busy && !conflict,
            ) { SaveLabel() }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !model.busy) { CancelLabel() }
        },
    )
}
