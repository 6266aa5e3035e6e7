/*
 * Draws the play tab: either one opened game, or the list screen with today's question, past
 * answers, asking a question and the games list. PlayScreen hands off to PlayGame whenever
 * activeGame is non-blank. Both reload their data from the server each time model.state changes.
 * Moving between list and game goes only through onSelectGame, with "" meaning the list. Answers
 * and new games go through model.mutate, whose success callbacks clear the local inputs or open
 * the returned game.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Labels and dialog titles below are read from this holder under a shorter name.
 */
private typealias PlayLabels = ComposableSingletonsPlayScreenKt

/**
 * The play tab: today's question, past answers, a question of one's own, and the two-player game
 * ([activeGame] is the opened game's id, "" for none).
 */
@Composable
fun PlayScreen(model: AppModel, activeGame: String, onInvite: () -> Unit, onSelectGame: (String) -> Unit) {
    // Returning early skips the remembered list state below, so a typed answer or an open dialog
    // is dropped while a game is shown.
    if (activeGame.isNotBlank()) return PlayGame(model, activeGame, onSelectGame)
    val question = obj(model.state, "question")
    var answer by remember { mutableStateOf("") }
    var asking by remember { mutableStateOf(false) }
    var prompt by remember { mutableStateOf("") }
    // null keeps the past-answers dialog closed. Any loaded list, even an empty one, opens it.
    var past by remember { mutableStateOf<List<JSONObject>?>(null) }
    var games by remember { mutableStateOf(emptyList<JSONObject>()) }
    // The games are read again whenever the state syncs.
    LaunchedEffect(model.state) { model.load("/website/games") { games = items(it, "items") } }
    Page {
        if (identity(question).isNotBlank()) Section("每日一问", text(question, "prompt")) {
            // Order matters: a revealed question shows both answers even if it is also closed, and
            // a closed one never offers the input.
            when {
                question.optBoolean("revealed") -> {
                    Text("你：${text(question, "my_answer")}")
                    Text("TA：${text(question, "partner_answer")}")
                }
                question.optBoolean("closed") -> MessageText("这一题已经结束了。")
                text(question, "my_answer").isNotBlank() -> {
                    Text("你：${text(question, "my_answer")}")
                    MessageText("等 TA 也回答后，一起揭晓。")
                }
                else -> {
                    Field(answer, { answer = it }, "我的回答", single = false, enabled = !model.busy)
                    Button({
                        // The typed answer is cleared only when the request succeeds, so a failure
                        // keeps it for another try.
                        model.mutate("/questions/${identity(question)}/answer", body = json("answer" to answer.trim())) { answer = "" }
                    }, enabled = answer.isNotBlank() && !model.busy, content = confirmLabel)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ model.load("/questions") { past = items(it, "items") } }, content = PlayLabels.pastAnswersText)
                TextButton({ asking = true }, content = PlayLabels.askQuestionText)
            }
        }
        // With fewer than two members there is no partner to play with, so only the invite is
        // offered.
        if (items(model.state, "members").size < 2) Section("双人游戏", "邀请另一半加入小窝，就能一起答题、一起玩。") {
            Button(onInvite) { Text("邀请另一半") }
        } else Section("双人游戏", "五道二选一：选自己喜欢的，再猜猜 TA 的选择。") {
            games.forEach { game ->
                OutlinedButton({ onSelectGame(identity(game)) }) {
                    // An unfinished game shows its progress, e.g. revealed_rounds = 2 reads "已揭晓 2
                    // / 5 题".
                    Text(if (text(game, "status") == "completed") "已完成的一局" else "进行中 · 已揭晓 ${game.optInt("revealed_rounds")} / 5 题")
                }
            }
            // The server's reply is the new game, and its id opens it at once.
            Button({ model.mutate("/website/games") { onSelectGame(identity(it)) } }, enabled = !model.busy,
                content = PlayLabels.newGameText)
        }
    }
    past?.let { list ->
        AlertDialog(
            onDismissRequest = { past = null },
            confirmButton = { TextButton({ past = null }, content = PlayLabels.closeText) },
            title = { Text("往日答案") },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each past question lists both answers only once revealed.
                    list.forEach { item ->
                        Text(text(item, "prompt"), style = MaterialTheme.typography.titleSmall)
                        if (item.optBoolean("revealed")) {
                            Text("你：${text(item, "my_answer")}")
                            Text("TA：${text(item, "partner_answer")}")
                        } else MessageText("还没有一起揭晓")
                    }
                }
            },
        )
    }
    if (asking) {
        AlertDialog(
            onDismissRequest = { asking = false },
            title = PlayLabels.askDialogTitle,
            text = { Field(prompt, { prompt = it }, "问题", single = false, enabled = !model.busy) },
            confirmButton = {
                TextButton({ model.mutate("/questions", body = json("prompt" to prompt.trim())) { prompt = ""; asking = false } },
                    enabled = prompt.isNotBlank() && !model.busy, content = confirmLabel)
            },
            // With something typed, closing keeps the idea for another day; otherwise it cancels.
            dismissButton = {
                TextButton({ asking = false }, content = if (prompt.isNotBlank()) PlayLabels.keepForLaterText else PlayLabels.cancelText)
            },
        )
    }
}

/** One game: the current round to answer, then what is revealed, through PreferenceResults. */
@Composable
private fun PlayGame(model: AppModel, id: String, onSelectGame: (String) -> Unit) {
    // Game, error flag and picks are keyed on id, so opening another game starts clean. Retry is
    // not keyed and keeps counting.
    var game by remember(id) { mutableStateOf<JSONObject?>(null) }
    var failed by remember(id) { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    var choice by remember(id) { mutableIntStateOf(-1) }
    // -1 means nothing picked yet. The confirm button needs both choice and guess to be 0 or 1.
    var guess by remember(id) { mutableIntStateOf(-1) }
    // Read again on a retry and whenever the state syncs, so the partner's answers show up.
    LaunchedEffect(id, retry, model.state) {
        val fresh = model.fetchGame(id)
        failed = fresh == null
        // A failed refetch keeps the last loaded game on screen. The error view appears only while
        // nothing has loaded yet.
        if (fresh != null) game = fresh
    }
    Page {
        TextButton({ onSelectGame("") }, content = PlayLabels.backToListText)
        val shown = game
        if (shown == null) {
            if (failed) {
                MessageText(model.message.ifBlank { "这一局暂时没能读取。" })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ retry++ }, content = PlayLabels.retryLoadText)
                    TextButton({ onSelectGame("") }, content = PlayLabels.backText)
                }
            }
            // Until the first load finishes or fails, only the back button is shown.
            return@Page
        }
        val round = shown.optJSONObject("current_round")
        // The round card shows only while the game is unfinished and the server sends a current
        // round.
        if (text(shown, "status") != "completed" && round != null) {
            // The round index is zero-based, so index 0 reads "第 1 / 5 题".
            Section("第 ${round.optInt("index") + 1} / 5 题", text(round, "prompt")) {
                val options = round.optJSONArray("options")
                if (round.optJSONObject("my_answer") != null) {
                    MessageText("已经选好了，等 TA 也选完就揭晓。")
                } else {
                    // Row 0 edits choice and row 1 edits guess. Each row's chips compare against
                    // the value captured at composition.
                    listOf("我选" to choice, "猜 TA 选" to guess).forEachIndexed { row, (label, picked) ->
                        Text(label, style = MaterialTheme.typography.labelLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            (0..1).forEach { option ->
                                FilterChip(picked == option, { if (row == 0) choice = option else guess = option },
                                    label = { Text(options?.optString(option).orEmpty()) })
                            }
                        }
                    }
                    Button({
                        model.mutate("/website/games/by-id/$id/answer", body = json("choice" to choice, "guess" to guess)) {
                            // The server's reply replaces the game, and both picks reset for the
                            // next round.
                            game = it; choice = -1; guess = -1
                        }
                    }, enabled = choice >= 0 && guess >= 0 && !model.busy, content = confirmLabel)
                }
                TextButton({ onSelectGame("") }, content = PlayLabels.notNowText)
            }
        }
        // Results render below the round in every state, including a finished game.
        PreferenceResults(model, shown)
        if (text(shown, "status") == "completed") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ onSelectGame("") }, content = PlayLabels.backToPlayText)
            Button({ model.mutate("/website/games") { onSelectGame(identity(it)) } }, enabled = !model.busy,
                content = PlayLabels.newGameText)
        }
    }
}
