/*
 * Builds the pet room's shop, coin wallet and care journal dialogs from server JSON, plus a canvas
 * that draws one shop item. The shop loads its catalog from /pet/shop through readShop, lets the
 * user pick an item, and sends either a purchase or an equip request through submit. submit saves
 * the request as a draft under the "pet-shop-pending" key before calling model.mutate. PetShop
 * reads that draft back when it opens, so an unconfirmed request outlives the dialog and is resent
 * unchanged until its success callback clears it. The wallet and journal only display data, and
 * the wallet also fetches earning rules from the same shop endpoint.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.json.JSONObject

/**
 * Shop dialog for one pet. Everything owned, equipped and the coin balance is read from the pet
 * object it is given. After a successful purchase or equip, the new pet JSON goes out through
 * updated, so the caller has to pass the refreshed pet back in for ownership and equipment to
 * change here. The catalog is fetched once when the dialog enters composition. One pending
 * mutation at a time blocks every card's action until it is confirmed.
 */
@Composable
fun PetShop(
    model: AppModel,
    pet: JSONObject,
    updated: (JSONObject) -> Unit,
    close: () -> Unit,
    openWallet: () -> Unit,
) {
    val userId = model.userId
    // The draft is remembered per userId, so a different signed-in user rereads storage instead of
    // seeing the previous user's pending request.
    val draft = remember(userId) { model.readDraft("pet-shop-pending") }
    // Null until the first successful load. The retry button under an error is shown only while
    // this is still null.
    val catalog = remember { mutableStateOf<JSONObject?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val filterOwned = remember { mutableStateOf(false) }
    // True only while a request sent by submit is in flight. It is the flag the busy watcher below
    // uses to tell a finished-but-unconfirmed request apart from idle.
    val pending = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf("") }
    // Restores a saved request only if the draft has a body and its path is one of the two
    // endpoints this dialog sends. Any other saved path leaves this null, so a stray draft can
    // never be resent from here.
    val pendingMutation = remember(userId) {
        mutableStateOf(draft?.optJSONObject("body")?.let { body ->
            draft.text("path").takeIf { it == "/pet/shop/buy" || it == "/pet/equip" }?.let { it to body }
        })
    }
    // Owned and equipment are derived from the pet passed in on every recomposition, so they stay
    // stale until the caller supplies the updated pet.
    val owned = pet.ids("owned_items").toSet()
    val equipment = petEquipment(pet)
    // Keyed on Unit, so the catalog loads once per time the dialog enters composition. Later loads
    // come only from the retry button.
    LaunchedEffect(Unit) { readShop(model, loading, error, catalog) }
    // A request that finished without a result stays open so it can be retried.
    LaunchedEffect(model.busy) {
        // Because pending is set only by submit, this fires just when our own request has finished
        // without reaching its success callback. It then falls back to a retry hint if the model
        // left no message.
        if (pending.value && !model.busy) {
            pending.value = false
            error.value = model.message.ifBlank { "尚未确认，可以重试。" }
        }
    }
    val pair = pendingMutation.value
    // A restored pair counts as pending only while the model still reports the same POST as
    // unconfirmed. A saved draft the model no longer tracks is therefore ignored here.
    val hasPending = pair != null && model.hasPendingMutation(pair.first, "POST", pair.second)
    fun closeShop() {
        if (!model.busy) close()
    }
    // Dismissing by tapping outside or pressing back goes through closeShop, so the dialog cannot
    // vanish while a request is in flight.
    Dialog(onDismissRequest = ::closeShop, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.fillMaxWidth().fillMaxHeight(.94f),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.background,
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("窗边小店", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "给房间添一件喜欢的东西",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The enabled flag gives this button the same busy guard that closeShop gives
                    // outside taps.
                    TextButton(onClick = close, enabled = !model.busy) { Text("回房间") }
                }
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    // The balance shown is whatever the current pet object says. It changes only
                    // after updated has fed back a new pet.
                    Text(
                        "${pet.optInt("coins")} 小鱼币",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton(onClick = openWallet) { Text("明细") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    FilterChip(
                        selected = !filterOwned.value,
                        onClick = { filterOwned.value = false },
                        label = { Text("全部小店") },
                    )
                    // The chip count is the size of the owned set, not the number of catalog items
                    // that match it.
                    FilterChip(
                        selected = filterOwned.value,
                        onClick = { filterOwned.value = true },
                        label = { Text("已拥有 · ${owned.size}") },
                    )
                }
                if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                // Errors from both loading and submitting share this one state, so a failed
                // purchase message also appears here after its detail dialog closes.
                error.value.takeIf(String::isNotBlank)?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    // Once a catalog has loaded, later errors show without a retry button, because
                    // the list is still usable.
                    if (catalog.value == null) {
                        TextButton({ readShop(model, loading, error, catalog) }) { Text("重试") }
                    }
                }
                notice.value.takeIf(String::isNotBlank)?.let {
                    Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                }
                // With the owned filter on, only items whose identity is in the owned set remain.
                // A missing catalog gives an empty list instead of null.
                val items = (catalog.value?.items("items") ?: emptyList())
                    .filter { !filterOwned.value || it.identity() in owned }
                LazyColumn(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // The empty note appears only after loading has ended, so a slow first load
                    // shows the progress bar rather than "empty".
                    if (!loading.value && items.isEmpty()) {
                        item { PetEmptyState("这里还空着", "窗边的东西都已经在房间里啦") }
                    }
                    // Items are keyed by identity, so identities within one catalog must be unique
                    // or the lazy list will reject the duplicate key.
                    items(items.size, key = { items[it].identity() }) { index ->
                        val item = items[index]
                        val identity = item.identity()
                        val isOwned = identity in owned
                        // An item counts as placed only when its own slot currently holds its
                        // identity. Owning it is not enough.
                        val active = equipment[item.text("slot")] == identity
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Text(item.text("name"), style = MaterialTheme.typography.titleSmall)
                                Text(
                                    item.text("description"),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Owned wins over pending. While any request is unconfirmed,
                                    // every unowned item shows the "confirming" label instead of
                                    // its price, whichever item the request was for.
                                    Text(
                                        when {
                                            isOwned -> "已拥有"
                                            hasPending -> "确认中 · 尚未入账"
                                            else -> "${item.optInt("price")} 小鱼币"
                                        },
                                        color = MaterialTheme.colorScheme.primary,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                    // Opening the detail clears old error and notice text so the
                                    // dialog starts clean. Every card is disabled while any
                                    // mutation is pending.
                                    OutlinedButton(
                                        onClick = { selected.value = item; error.value = ""; notice.value = "" },
                                        enabled = !hasPending,
                                    ) {
                                        Text(
                                            when {
                                                active -> "已摆放"
                                                isOwned -> "摆进房间"
                                                hasPending -> "确认中"
                                                else -> "带回家"
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // The standalone resend appears only when a saved request is unconfirmed and
                // nothing is currently in flight, so it cannot fire a second copy mid-request.
                if (hasPending && !pending.value) {
                    TextButton(onClick = {
                        pendingMutation.value?.let { (path, body) ->
                            submit(
                                model, "pet-shop-pending", pendingMutation, pending, error, notice, updated,
                                path, body, "操作已确认",
                            )
                        }
                    }) { Text("重新确认这次购买") }
                }
            }
        }
        // The detail dialog recomputes owned, placed and affordable state from the current pet
        // each time, matching what the card showed.
        selected.value?.let { item ->
            val identity = item.identity()
            val isOwned = identity in owned
            val active = equipment[item.text("slot")] == identity
            val isFood = item.text("kind") == "food"
            // Uses the same balance as the header. For example, coins 30 and price 30 is
            // affordable, while coins 29 is not.
            val affordable = pet.optInt("coins") >= item.optInt("price")
            // The dialog cannot be dismissed while a request is in flight or an unconfirmed one
            // remains, which keeps the retry controls reachable.
            AlertDialog(
                onDismissRequest = { if (!model.busy && !hasPending) selected.value = null },
                title = { Text(item.text("name")) },
                text = {
                    Column(
                        Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (!isFood) {
                            // The preview overlays this item onto the current equipment in its own
                            // slot. Any other item in that slot is replaced just for the picture.
                            PetScene(
                                pet.optInt("stage", 1),
                                Modifier.fillMaxWidth().height(190.dp),
                                equipment = equipment + (item.text("slot") to identity),
                            )
                            Text(
                                "摆放预览",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        } else {
                            // Food has no room placement, so only the item picture is drawn.
                            PetItemPicture(item, Modifier.fillMaxWidth().height(100.dp))
                        }
                        Text(item.text("description"))
                        Text(
                            when {
                                isFood -> "一包 ${item.optInt("food_amount")} 份 · ${item.optInt("price")} 小鱼币"
                                active -> "已经放在房间里，点它就能一起玩。"
                                isOwned -> "已经属于你们，可以随时摆放或收起。"
                                else -> "${item.optInt("price")} 小鱼币 · 买下后两个人都能使用"
                            },
                        )
                        // The saving hint shows only for unowned items the balance cannot cover,
                        // which is also when the confirm button is disabled.
                        if (!isOwned && !affordable) {
                            Text(
                                "再留下一件小事，或一起玩一局，慢慢攒就好。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        error.value.takeIf(String::isNotBlank)?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                        notice.value.takeIf(String::isNotBlank)?.let {
                            Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
                        }
                        // Shown only between attempts. While a request is in flight, pending hides
                        // it.
                        if (hasPending && !pending.value) {
                            Text("上次请求还未确认，请用同一请求重试。", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (hasPending) {
                                // A pending request takes priority over the selected item. This
                                // resends the stored path and body even if the user opened a
                                // different item.
                                pendingMutation.value?.let { (path, body) ->
                                    submit(model, "pet-shop-pending", pendingMutation, pending, error, notice, updated, path, body, "操作已确认")
                                }
                            } else if (isOwned && !isFood) {
                                // Equip toggles. A placed item sends a JSON null item_id for its
                                // slot to take it out, otherwise it sends its identity. The pet's
                                // revision goes along with either.
                                submit(
                                    model, "pet-shop-pending", pendingMutation, pending, error, notice, updated,
                                    "/pet/equip",
                                    json(
                                        "slot" to item.text("slot"),
                                        "item_id" to if (active) JSONObject.NULL else identity,
                                        "revision" to pet.optInt("revision"),
                                    ),
                                    if (active) "已收起，仍保留在已拥有里" else "已经摆好，回房间点它试试吧",
                                )
                            } else {
                                // Unowned items, and food whether or not its id is owned, go to
                                // the buy endpoint with only the item id.
                                submit(
                                    model, "pet-shop-pending", pendingMutation, pending, error, notice, updated,
                                    "/pet/shop/buy", json("item_id" to identity),
                                    if (isFood) "口粮已经放进食物罐了" else "已经带回来啦，点“摆进房间”就能用",
                                )
                            }
                        },
                        enabled = !model.busy && (isOwned || affordable || hasPending),
                    ) {
                        // Label priority: in flight, then unconfirmed retry, then food, then price
                        // for unowned items, then remove or place.
                        Text(
                            when {
                                pending.value -> "正在确认…"
                                hasPending -> "重试确认"
                                isFood -> "带回一包"
                                !isOwned -> "用 ${item.optInt("price")} 币带回家"
                                active -> "收起来"
                                else -> "摆进房间"
                            },
                        )
                    }
                },
                dismissButton = { TextButton({ selected.value = null }, enabled = !model.busy) { Text("先不要") } },
            )
        }
    }
}

/**
 * Marks loading, clears the old error, then fetches the catalog. The failure callback stops
 * loading and stores the message. The success callback stores the catalog. A failure keeps any
 * catalog that was already loaded.
 */
private fun readShop(
    model: AppModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    catalog: MutableState<JSONObject?>,
) {
    loading.value = true
    error.value = ""
    model.load("/pet/shop", { loading.value = false; error.value = it }) {
        catalog.value = it
        loading.value = false
    }
}

/**
 * Sends a shop mutation and keeps it resendable until it succeeds. A request the model still
 * reports as unconfirmed is reused in place of the new path and body. The chosen pair is saved as
 * a draft before sending, so it can be restored on reopen. Only the success callback clears the
 * pending pair and the draft and shows the message. On failure, pending stays true until the busy
 * watcher in PetShop resets it.
 */
private fun submit(
    model: AppModel,
    draftKey: String,
    pendingMutation: MutableState<Pair<String, JSONObject>?>,
    pending: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    updated: (JSONObject) -> Unit,
    path: String,
    body: JSONObject,
    message: String,
) {
    // Returning while busy stops a double tap from starting a second request.
    if (model.busy) return
    // An unconfirmed request is sent again unchanged instead of the new one.
    val pair = pendingMutation.value?.takeIf { model.hasPendingMutation(it.first, "POST", it.second) }
        ?: (path to JSONObject(body.toString())).also { prepared ->
            pendingMutation.value = prepared
        }
    model.writeDraft(draftKey, json("path" to pair.first, "body" to pair.second))
    pending.value = true
    error.value = ""
    notice.value = ""
    // On success the new pet goes out first, and then the pending state, the pair and the draft
    // are cleared in turn.
    model.mutate(pair.first, body = pair.second) {
        updated(it)
        pending.value = false
        pendingMutation.value = null
        model.clearDraft(draftKey)
        notice.value = message
    }
}

/**
 * Draws one shop item fitted and centered inside the given modifier's bounds. Each known identity
 * maps to a source rectangle, which is scaled uniformly to fit and drawn with a 5dp margin on each
 * side. Unknown identities draw nothing.
 */
@Composable
internal fun PetItemPicture(
    item: JSONObject,
    modifier: Modifier,
) {
    @Suppress("DEPRECATION")
    Canvas(modifier.clipToBounds()) {
        val identity = item.identity()
        // Any identity not listed returns before drawing, leaving the canvas blank.
        val source = when (identity) {
            "food_pack" -> Rect(17f, 12f, 73f, 79f)
            "yarn_ball" -> Rect(244f, 270f, 306f, 307f)
            "window_cushion" -> Rect(38f, 157f, 151f, 181f)
            "soft_bed" -> Rect(125f, 259f, 243f, 309f)
            "scratching_post" -> Rect(283f, 205f, 346f, 300f)
            "cat_tree" -> Rect(267f, 151f, 349f, 300f)
            "feather_wand" -> Rect(231f, 228f, 290f, 291f)
            else -> null
        } ?: return@Canvas
        // The smaller of the two axis ratios keeps the whole rectangle visible without distortion.
        // With a 300×100 px canvas at density 1 and the food_pack rectangle (56×67), this is
        // min(290/56≈5.18, 90/67≈1.34) = 1.34.
        val scale = minOf(
            (size.width - 10.dp.toPx()) / (source.right - source.left),
            (size.height - 10.dp.toPx()) / (source.bottom - source.top),
        )
        // A canvas no larger than the 10dp margin gives a zero or negative scale, so nothing is
        // drawn.
        if (scale <= 0f) return@Canvas
        // Centers the scaled rectangle. Continuing the example, left = (300 − 56×1.34)/2 ≈ 112 and
        // top = (100 − 67×1.34)/2 ≈ 5.
        val left = (size.width - (source.right - source.left) * scale) / 2f
        val top = (size.height - (source.bottom - source.top) * scale) / 2f
        // Transforms apply from the inside out: the source's top-left moves to the origin, is
        // scaled, then is offset to the centered position. Changing this nesting order would move
        // the drawing off-center.
        translate(left, top) {
            scale(scale, scale, Offset.Zero) {
                translate(-source.left, -source.top) {
                    // The food pack is drawn here in the same coordinates as its source rectangle.
                    // Its shapes lie within (17, 12)–(73, 79).
                    if (identity == "food_pack") {
                        drawRoundRect(
                            Color(0xFFDBC394),
                            Offset(20f, 15f),
                            Size(50f, 61f),
                            CornerRadius(8f),
                        )
                        drawRoundRect(
                            Color(0xFFF9F0DA),
                            Offset(27f, 36f),
                            Size(36f, 27f),
                            CornerRadius(4f),
                        )
                        drawOval(
                            Color(0xFF879780),
                            Offset(35f, 43f),
                            Size(20f, 11f),
                        )
                        drawLine(
                            Color(0xFFB99B6A),
                            Offset(25f, 25f),
                            Offset(65f, 25f),
                            3f,
                        )
                    } else {
                        // Every other item is drawn by the room's facility painter, given a map
                        // that holds only this item's slot.
                        drawPetFacilities(
                            mapOf(item.text("slot") to identity),
                            "",
                            0f,
                            false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wallet dialog showing the pet's coin balance, the earning rules, shortcuts to tasks and games,
 * and recent coin events. The rules are fetched once from the shop endpoint. The balance and
 * events come from the pet object passed in.
 */
@Composable
fun PetWallet(
    model: AppModel,
    pet: JSONObject,
    close: () -> Unit,
    onTasks: () -> Unit,
    onPlay: () -> Unit,
) {
    val rules = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Only earning_rules is read from the shop response. A failed load leaves the rules list
        // empty and shows the error.
        model.load("/pet/shop", { error.value = it }) { catalog ->
            rules.value = catalog.items("earning_rules")
        }
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("小鱼币") },
        text = {
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "${pet.optInt("coins")} 枚",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Text(
                    "两个人一起攒，也一起用。做记录、聊问题、玩游戏，都能给小窝添一点新东西。",
                    style = MaterialTheme.typography.bodyMedium,
                )
                rules.value.forEach { rule ->
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceBetween,
                        Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            // Rules and events share the same source-kind labels. Kinds not listed
                            // fall back to a generic label.
                            Text(rule.text("source_kind").coinSource(), style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "两人每天前 ${rule.optInt("daily_limit")} 次",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Text(
                            "+${rule.optInt("amount")}",
                            color = MaterialTheme.colorScheme.secondary,
                        )
                    }
                }
                Text(
                    "免费动作每人每天首次会更新状态并奖励。没有充值，也没有连续打卡要求。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                error.value.takeIf(String::isNotBlank)?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onTasks) { Text("今日小事") }
                    OutlinedButton(onPlay) { Text("双人游戏") }
                }
                HorizontalDivider()
                Text("最近的收支", style = MaterialTheme.typography.titleSmall)
                pet.items("recent_coin_events").forEach { event ->
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.SpaceBetween,
                        Alignment.Top,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                event.text("source_kind").coinSource(),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                event.text("created_at").petCareTime(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Only positive amounts get a plus sign and the accent color. For example,
                        // 5 shows "+5", while −20 and 0 show as "-20" and "0" in the muted color.
                        val amount = event.optInt("amount")
                        Text(
                            if (amount > 0) "+$amount" else amount.toString(),
                            color = if (amount > 0) MaterialTheme.colorScheme.secondary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(close) { Text("回房间") } },
    )
}

/**
 * Maps a coin source kind to its display label. Any unlisted or empty kind gets the generic label.
 */
private fun String.coinSource(): String = when (this) {
    "question" -> "一起答完一个问题"
    "memory" -> "留下一次经历"
    "care" -> "照顾小猫"
    "game" -> "一起完成一局游戏"
    "welcome" -> "入住小礼物"
    "purchase" -> "小店带回新东西"
    else -> "小窝收支"
}

/**
 * Journal dialog showing growth and stage, which members cared for the pet today, the count of
 * shared days, and recent care entries with their actor and time. It reads the pet object and the
 * model's member list only.
 */
@Composable
fun PetJournal(
    model: AppModel,
    pet: JSONObject,
    close: () -> Unit,
) {
    val members = model.state.items("members")
    val caredToday = pet.ids("cared_today")
    AlertDialog(
        onDismissRequest = close,
        title = ComposableSingletonsPetRoomPanels.careJournalTitle,
        text = {
            Column(
                Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val growth = pet.optInt("growth")
                val titles = listOf("初来乍到", "慢慢长大", "熟悉的小伙伴")
                // Stage 1 to 3 selects a title by index. A missing stage defaults to 1, and an
                // out-of-range stage such as 0 or 4 falls back to the first title.
                val title = titles.getOrElse(pet.optInt("stage", 1) - 1) { "初来乍到" }
                Text("成长 $growth · $title", style = MaterialTheme.typography.titleMedium)
                members.forEach { member ->
                    val userId = member.identity()
                    // The signed-in user is shown as "you". Other members use their display name.
                    val name = if (userId == model.userId) "你" else member.text("display_name")
                    val cared = userId in caredToday
                    Text(
                        "$name · ${if (cared) "今天来陪过它" else "今天还没留下照顾"}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The shared-day line is hidden when the count is zero or missing.
                if (pet.optInt("together_days") > 0) {
                    Text(
                        "已经有 ${pet.optInt("together_days")} 天，两个人都来看过它。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                HorizontalDivider()
                // The first-care prompt replaces the list only when there are no entries. The loop
                // below then draws nothing.
                if (pet.items("recent_care").isEmpty()) {
                    Text("第一条照顾，就从今天开始。")
                }
                pet.items("recent_care").forEach { care ->
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Each entry line joins the actor name and the action label with no
                        // separator.
                        Text(
                            "${petActor(care, members, model.userId)}${petActionLabel(care.text("action"))}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            care.text("created_at").petCareTime(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "免费动作每天每人首次留下手记，重复玩耍仍有动作。忙几天也没关系，小猫会好好等着你们。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = { TextButton(close) { Text("合上") } },
    )
}

/** A quiet note in place of an empty list. */
@Composable
fun PetEmptyState(title: String, body: String) {
    // Centered title over a muted body, with vertical padding so the note sits apart inside a
    // list.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
