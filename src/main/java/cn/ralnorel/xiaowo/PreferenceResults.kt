package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Shows a summary of matched picks and each member's guess score, then one section per revealed
 * round from round_history. Nothing is drawn when there are no rounds.
 */
@Composable
fun PreferenceResults(model: AppModel, game: JSONObject) {
    val history = items(game, "round_history")
    if (history.isEmpty()) return
    val scores = obj(game, "scores")
    // Current user first
    val memberIds = scores.keys().asSequence().toList().sortedBy { it != model.userId }
    // Every entry in round_history counts as a revealed round, so this value is both the header
    // progress count and the denominator on each score line; for example, 3 entries show 3 / 5.
    val doneRounds = history.size
    // Rounds where both members picked the same valid option
    val matched = history.count { round ->
        val answers = obj(round, "answers")
        // A missing choice becomes -1 through optInt's fallback, and the range check below rejects
        // it.
        val choices = answers.keys().asSequence().map { memberId -> obj(answers, memberId).optInt("choice", -1) }.toList()
        // A round matches only with exactly two answers, both 0 or 1, and equal. For example,
        // [1,1] matches, while [1,0] and [1,-1] do not, and a round with a single answer never
        // matches.
        choices.size == 2 && choices.all { it in 0..1 } && choices.distinct().size == 1
    }
    // A completed status gets the closing title; any other status shows progress against a fixed
    // five rounds.
    Section(
        if (text(game, "status") == "completed") "这一局，我们的选择" else "已经揭晓 $doneRounds / 5 题",
    ) {
        Text("$matched 道题选到了一起", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // take(2) caps the row at two cards even if scores holds more keys.
            memberIds.take(2).forEach { memberId ->
                Surface(Modifier.weight(1f), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(memberName(model, memberId), style = MaterialTheme.typography.labelLarge)
                        // optInt without a default yields 0 for a member absent from scores.
                        Text("猜中 ${scores.optInt(memberId)} / $doneRounds", style = MaterialTheme.typography.titleMedium)
                    }
                }
            }
        }
    }
    // Round numbers shown are 1-based list positions, not a field of the round.
    history.forEachIndexed { index, round ->
        val prompt = text(round, "prompt", text(round, "round_prompt"))
        // The prompt falls back from prompt to round_prompt, just as options fall back to
        // round_options.
        Section("第 ${index + 1} 题", prompt) {
            val answers = obj(round, "answers")
            // Member order comes from this round's answers, independent of the scores order above.
            val memberIds = answers.keys().asSequence().toList().sortedBy { it != model.userId }.take(2)
            val options = round.optJSONArray("options") ?: round.optJSONArray("round_options")
            // This return is required, because with fewer than two ids, first below would find no
            // partner and throw.
            if (memberIds.size != 2) {
                MessageText("这一题已揭晓，暂时没有完整的答案详情。")
                return@Section
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                memberIds.forEach { memberId ->
                    val answer = obj(answers, memberId)
                    val otherId = memberIds.first { it != memberId }
                    val choice = answer.optInt("choice", -1)
                    val guess = answer.optInt("guess", -1)
                    val otherChoice = obj(answers, otherId).optInt("choice", -1)
                    // A guess counts only when it is 0 or 1 and equals the partner's choice. For
                    // example, guess 1 against otherChoice 1 is a hit, while guess 1 against -1 is
                    // not.
                    val matchedGuess = guess in 0..1 && guess == otherChoice
                    Surface(Modifier.weight(1f), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerLow) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(memberName(model, memberId), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                            // org.json's optString gives an empty string for an out-of-range
                            // index, and a null array gives null, so orEmpty and ifBlank turn both
                            // into the placeholder text.
                            val choiceText = options?.optString(choice).orEmpty().ifBlank { "选项内容暂不可用" }
                            // Only choice 0 or 1 shows option text; anything else, including -1,
                            // shows the not-recorded label.
                            Text(if (choice in 0..1) choiceText else "未记录", fontWeight = FontWeight.SemiBold)
                            HorizontalDivider()
                            Text("猜 TA 选", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                            Text(if (guess in 0..1) (options?.optString(guess).orEmpty().ifBlank { "选项内容暂不可用" }) else "未记录", style = MaterialTheme.typography.bodySmall)
                            // The verdict shows only when both the guess and the partner's choice
                            // are valid, so an incomplete answer gets no hit-or-miss line.
                            if (guess in 0..1 && otherChoice in 0..1) {
                                Text(if (matchedGuess) "猜中了" else "原来 TA 更喜欢另一项", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}
