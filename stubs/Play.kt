// Stand-in for the XiaoWo product's API server (the real one can't be had): the pet, coins, questions and games.
package cn.ralnorel.xiaowo.standin

import java.time.LocalDate
import java.util.Random
import org.json.JSONObject

private val SHOP = listOf(
    jo("id" to "food_pack", "name" to "口粮补给包", "description" to "一包五份，饿了就能开饭。", "price" to 6, "slot" to "", "kind" to "food", "food_amount" to 5),
    jo("id" to "yarn_ball", "name" to "毛线球", "description" to "滚来滚去，能追上一整天。", "price" to 12, "slot" to "toy", "kind" to "facility", "food_amount" to 0),
    jo("id" to "feather_wand", "name" to "逗猫棒", "description" to "羽毛一晃，它就扑过来。", "price" to 15, "slot" to "toy", "kind" to "facility", "food_amount" to 0),
    jo("id" to "soft_bed", "name" to "软软的窝", "description" to "午睡专用，蜷成一团刚刚好。", "price" to 25, "slot" to "rest", "kind" to "facility", "food_amount" to 0),
    jo("id" to "scratching_post", "name" to "猫抓柱", "description" to "磨爪子、伸懒腰都在这里。", "price" to 20, "slot" to "activity", "kind" to "facility", "food_amount" to 0),
    jo("id" to "cat_tree", "name" to "猫爬架", "description" to "爬得高一点，看得远一点。", "price" to 40, "slot" to "activity", "kind" to "facility", "food_amount" to 0),
    jo("id" to "window_cushion", "name" to "窗边软垫", "description" to "晒太阳、看风景的好位置。", "price" to 18, "slot" to "decor", "kind" to "facility", "food_amount" to 0),
)

/** source_kind → (amount, daily limit for the two of them). */
private val EARNING = linkedMapOf("memory" to (3 to 3), "question" to (5 to 1), "care" to (2 to 2), "game" to (6 to 2))

private val FACILITY_ACTIONS = mapOf("yarn_ball" to "ball", "feather_wand" to "chase", "soft_bed" to "nap", "scratching_post" to "scratch", "cat_tree" to "climb", "window_cushion" to "watch")

/** (satiety, mood, energy) change of each action. */
private val EFFECTS = mapOf(
    "feed" to Triple(25, 3, 0), "pet" to Triple(0, 6, 0), "hug" to Triple(0, 8, -2), "play" to Triple(-4, 10, -10), "rest" to Triple(0, 2, 20),
    "ball" to Triple(-3, 10, -8), "chase" to Triple(-3, 10, -8), "climb" to Triple(-2, 8, -6), "scratch" to Triple(-2, 8, -6), "nap" to Triple(0, 3, 25), "watch" to Triple(0, 6, 2),
)

private val QUESTIONS = listOf(
    "最近一次因为对方笑出声，是因为什么？", "如果明天一起放假一天，你最想怎么过？", "你觉得我们最像的一点是什么？",
    "有哪件小事，对方做了你一直记得？", "下一次旅行，你想去哪里？", "你小时候最喜欢的零食是什么？",
    "最近有什么想让对方陪你一起做的事？", "你觉得我们第一次见面时，对方是什么样子？", "哪首歌会让你想到我们？",
    "如果给我们的小窝添一件家具，你选什么？",
)

private val GAME_ROUNDS = listOf(
    "周末更想" to listOf("在家窝着", "出门走走"), "早餐更爱" to listOf("豆浆油条", "咖啡面包"), "旅行更喜欢" to listOf("山里", "海边"),
    "看电影选" to listOf("喜剧", "悬疑"), "吵架之后更想" to listOf("马上说开", "先冷静一下"), "夜宵来一份" to listOf("烧烤", "甜品"),
    "假期更想" to listOf("说走就走", "提前计划"), "拍照更爱" to listOf("拍风景", "拍对方"), "下雨天想" to listOf("听雨睡觉", "撑伞散步"),
    "更想养" to listOf("猫", "狗"),
)

// ---- pet ----

fun Store.newPet(space: Space): JSONObject {
    val pet = jo(
        "name" to "团子", "revision" to 1, "food" to 3, "coins" to 0, "growth" to 0,
        "vitals" to jo("satiety" to 70, "mood" to 70, "energy" to 70),
        "equipped" to jo("toy" to null, "rest" to null, "activity" to null, "decor" to null),
        "owned_items" to emptyList<String>(), "cared_today" to emptyList<Long>(), "recent_care" to emptyList<Any>(),
        "recent_coin_events" to emptyList<Any>(), "cared_on" to "", "both_cared_days" to emptyList<String>(),
        "ticked_at" to instant().epochSecond,
    )
    coins(pet, "welcome", 20)
    return pet
}

private fun Store.coins(pet: JSONObject, kind: String, amount: Int) {
    pet.put("coins", pet.optInt("coins") + amount)
    prepend(pet, "recent_coin_events", jo("source_kind" to kind, "amount" to amount, "created_at" to now()))
}

private fun prepend(target: JSONObject, key: String, item: JSONObject) {
    val old = target.optJSONArray(key)
    target.put(key, wrap(listOf(item) + (0 until minOf(old?.length() ?: 0, 19)).map { old!!.opt(it) }))
}

/** Pays the earning rule of [kind] while the couple's daily limit lasts, then runs [also]. */
fun Store.earn(space: Space, kind: String, also: () -> Unit = {}) {
    val (amount, limit) = EARNING[kind] ?: return
    val key = "$kind:${today()}"
    val count = space.earned[key] ?: 0
    if (count >= limit) return
    space.earned[key] = count + 1
    coins(space.pet, kind, amount)
    also()
}

/** Time passes: per whole hour satiety −3, mood −2, energy +2. */
private fun Store.tick(pet: JSONObject) {
    val hours = (instant().epochSecond - pet.optLong("ticked_at")) / 3600
    if (hours <= 0) return
    change(pet, (-3 * hours).toInt(), (-2 * hours).toInt(), (2 * hours).toInt())
    pet.put("ticked_at", pet.optLong("ticked_at") + hours * 3600)
}

private fun change(pet: JSONObject, satiety: Int, mood: Int, energy: Int) {
    val vitals = pet.optJSONObject("vitals") ?: JSONObject().also { pet.put("vitals", it) }
    listOf("satiety" to satiety, "mood" to mood, "energy" to energy).forEach { (k, d) -> vitals.put(k, (vitals.optInt(k) + d).coerceIn(0, 100)) }
}

private fun Store.rollDay(pet: JSONObject) {
    if (pet.text("cared_on") != today().toString())
        pet.put("cared_on", today().toString()).put("cared_today", wrap(emptyList<Long>())).put("free_today", wrap(emptyList<Long>()))
}

fun Store.petJson(space: Space): JSONObject {
    val pet = space.pet.copy()
    tick(pet); rollDay(pet)
    val growth = pet.optInt("growth")
    pet.put("stage", if (growth < 30) 1 else if (growth < 100) 2 else 3)
    pet.put("together_days", pet.optJSONArray("both_cared_days")?.length() ?: 0)
    listOf("ticked_at", "cared_on", "both_cared_days", "free_today").forEach { pet.remove(it) }
    return pet
}

private fun Store.act(call: Call, action: String): JSONObject {
    val me = call.me
    val space = me.space
    val pet = space.pet
    tick(pet); rollDay(pet)
    // Only a person's first free action of the day changes the pet; feeding always does.
    if (action != "feed") {
        val free = pet.longs("free_today")
        if (me.id in free) return petJson(space)
        pet.put("free_today", wrap(free + me.id))
    }
    val (satiety, mood, energy) = EFFECTS.getValue(action)
    change(pet, satiety, mood, energy)
    val cared = pet.longs("cared_today")
    if (me.id !in cared) {
        cared += me.id
        pet.put("cared_today", wrap(cared))
        if (space.members.size == 2 && space.members.all { it in cared }) pet.put("both_cared_days", wrap(strings(pet, "both_cared_days") + today().toString()))
        earn(space, "care")
    }
    pet.put("growth", pet.optInt("growth") + if (action == "feed") 2 else 1)
    prepend(pet, "recent_care", jo("actor_id" to me.id, "action" to action, "created_at" to now()))
    pet.put("revision", pet.optInt("revision") + 1)
    return petJson(space)
}

fun Store.feed(call: Call): JSONObject {
    val pet = call.me.space.pet
    if (pet.optInt("food") <= 0) throw Fail(409, "口粮吃完了，可以去小店买一包")
    pet.put("food", pet.optInt("food") - 1)
    return act(call, "feed")
}

fun Store.care(call: Call): JSONObject {
    val action = call.str("action")
    if (action !in listOf("pet", "hug", "play", "rest")) throw Fail(400, "action 需为 pet、hug、play 或 rest")
    return act(call, action)
}

fun Store.useFacility(call: Call): JSONObject {
    val id = call.groups[0]
    val action = FACILITY_ACTIONS[id] ?: throw Fail(404, "没有这个设施")
    val equipped = call.me.space.pet.optJSONObject("equipped") ?: JSONObject()
    if (equipped.keys().asSequence().none { equipped.text(it) == id }) throw Fail(409, "这个设施还没有摆进房间")
    return act(call, action)
}

fun Store.shop(call: Call): JSONObject {
    val pet = call.me.space.pet
    val ownedIds = strings(pet, "owned_items")
    return jo(
        "items" to SHOP.map { it.copy().put("owned", it.text("id") in ownedIds) },
        "earning_rules" to EARNING.map { (kind, rule) -> jo("source_kind" to kind, "amount" to rule.first, "daily_limit" to rule.second) },
        "coins" to pet.optInt("coins"), "food" to pet.optInt("food"),
    )
}

private fun strings(obj: JSONObject, key: String): List<String> = obj.optJSONArray(key).let { a -> (0 until (a?.length() ?: 0)).map { a!!.optString(it) } }

fun Store.buy(call: Call): JSONObject {
    val space = call.me.space
    val pet = space.pet
    val item = SHOP.firstOrNull { it.text("id") == call.str("item_id") } ?: throw Fail(404, "小店里没有这件东西")
    val food = item.text("kind") == "food"
    val owned = strings(pet, "owned_items")
    if (!food && item.text("id") in owned) throw Fail(409, "已经拥有了")
    if (pet.optInt("coins") < item.optInt("price")) throw Fail(409, "小鱼币不够")
    coins(pet, "purchase", -item.optInt("price"))
    if (food) pet.put("food", pet.optInt("food") + item.optInt("food_amount")) else pet.put("owned_items", wrap(owned + item.text("id")))
    pet.put("revision", pet.optInt("revision") + 1)
    return petJson(space)
}

fun Store.equip(call: Call): JSONObject {
    val space = call.me.space
    val pet = space.pet
    checkRevision(call, pet.optInt("revision"))
    val slot = call.str("slot")
    if (slot !in listOf("toy", "rest", "activity", "decor")) throw Fail(400, "slot 需为 toy、rest、activity 或 decor")
    val id = call.str("item_id")
    if (id.isNotEmpty()) {
        val item = SHOP.firstOrNull { it.text("id") == id } ?: throw Fail(404, "没有这件东西")
        if (item.text("slot") != slot) throw Fail(400, "这件东西不能放在 $slot")
        if (id !in strings(pet, "owned_items")) throw Fail(403, "还没有买下这件东西")
    }
    pet.getJSONObject("equipped").put(slot, if (id.isEmpty()) JSONObject.NULL else id)
    pet.put("revision", pet.optInt("revision") + 1)
    return petJson(space)
}

fun Store.renamePet(call: Call): JSONObject {
    val space = call.me.space
    checkRevision(call, space.pet.optInt("revision"))
    val name = call.str("name").trim()
    if (name.codePointCount(0, name.length) !in 1..20) throw Fail(400, "名字需 1–20 个字")
    space.pet.put("name", name).put("revision", space.pet.optInt("revision") + 1)
    return petJson(space)
}

/** The pet speaks about something of the couple's own: a memory, a revealed question, the next anniversary, or how it feels. */
fun Store.dialogue(call: Call): JSONObject {
    val me = call.me
    val space = me.space
    val pet = petJson(space)
    val name = pet.text("name")
    val lines = ArrayList<JSONObject>()
    space.memories.values.sortedByDescending { it.optLong("id") }.take(5).forEach {
        lines += jo("text" to "$name 还记得「${it.text("title").ifBlank { it.text("completion_note").take(20) }}」，那是 ${it.text("occurred_on")} 的事。", "source" to jo("kind" to "memory", "id" to it.optLong("id")))
    }
    space.questions.values.filter { it.optBoolean("revealed") }.takeLast(3).forEach {
        lines += jo("text" to "你们都回答了「${it.text("prompt")}」，要再翻开看看吗？", "source" to jo("kind" to "question", "id" to it.optLong("id")))
    }
    space.anniversaries.values.mapNotNull { day -> nextDate(day, today())?.let { day to it } }.minByOrNull { it.second }?.let { (day, date) ->
        val days = date.toEpochDay() - today().toEpochDay()
        lines += jo("text" to if (days == 0L) "今天就是「${day.text("title")}」！" else "离「${day.text("title")}」还有 $days 天。", "source" to jo("kind" to "anniversary", "id" to day.optLong("id")))
    }
    val vitals = pet.optJSONObject("vitals") ?: JSONObject()
    lines += jo("text" to when {
        vitals.optInt("satiety") < 40 -> "$name 看了看空碗，肚子咕咕叫。（口粮还有 ${pet.optInt("food")} 份）"
        vitals.optInt("energy") < 30 -> "$name 打了个哈欠，想找个地方睡一会儿。"
        vitals.optInt("mood") < 40 -> "$name 趴在窗边，好像在等你们来陪它玩。"
        else -> "$name 今天心情不错（${vitals.optInt("mood")}/100），尾巴翘得高高的。"
    })
    return lines[space.dialogueTurn++ % lines.size]
}

private fun nextDate(day: JSONObject, today: LocalDate): LocalDate? {
    val date = runCatching { LocalDate.parse(day.text("date")) }.getOrNull() ?: return null
    if (!day.optBoolean("annual")) return date.takeIf { !it.isBefore(today) }
    var next = date.withYear(today.year)
    if (next.isBefore(today)) next = next.plusYears(1)
    return next
}

// ---- questions ----

fun Store.dailyQuestion(space: Space): JSONObject {
    val date = today().toString()
    space.questions.values.firstOrNull { it.text("kind") == "daily" && it.text("date") == date }?.let { return it }
    // A new day takes the oldest question the couple asked and hasn't had yet, before the catalogue.
    space.questions.values.filter { it.text("kind") == "custom" }.minByOrNull { it.optLong("id") }
        ?.let { return it.put("kind", "daily").put("date", date) }
    val used = space.questions.values.count { it.text("kind") == "daily" }
    val question = jo("id" to newId(), "kind" to "daily", "prompt" to QUESTIONS[used % QUESTIONS.size], "date" to date,
        "asked_by" to null, "answers" to JSONObject(), "revealed" to false, "created_at" to now())
    space.questions[question.optLong("id")] = question
    return question
}

fun Store.questionJson(question: JSONObject, me: User): JSONObject {
    val answers = question.optJSONObject("answers") ?: JSONObject()
    val revealed = question.optBoolean("revealed")
    val partner = answers.keys().asSequence().firstOrNull { it != me.id.toString() }
    return jo(
        "id" to question.optLong("id"), "prompt" to question.text("prompt"), "kind" to question.text("kind"), "date" to question.text("date"),
        "asked_by" to question.opt("asked_by"), "created_at" to question.text("created_at"),
        "my_answer" to answers.optJSONObject(me.id.toString())?.text("answer").orEmpty(),
        "partner_answered" to (partner != null),
        "partner_answer" to if (revealed && partner != null) answers.getJSONObject(partner).text("answer") else "",
        "revealed" to revealed,
        "closed" to (!revealed && question.text("kind") == "daily" && question.text("date") < today().toString()),
    )
}

fun Store.questions(call: Call): JSONObject {
    val space = call.me.space
    dailyQuestion(space)
    return jo("items" to space.questions.values.sortedByDescending { it.optLong("id") }.map { questionJson(it, call.me) })
}

fun Store.askQuestion(call: Call): JSONObject {
    val prompt = call.str("prompt").trim()
    if (prompt.codePointCount(0, prompt.length) !in 1..100) throw Fail(400, "问题需 1–100 个字")
    val question = jo("id" to newId(), "kind" to "custom", "prompt" to prompt, "date" to today().toString(),
        "asked_by" to call.me.id, "answers" to JSONObject(), "revealed" to false, "created_at" to now())
    call.me.space.questions[question.optLong("id")] = question
    return questionJson(question, call.me)
}

/** A question is revealed once both members have answered; the first reveal of the day pays the question rule. */
fun Store.answerQuestion(call: Call): JSONObject {
    val me = call.me
    val space = me.space
    val question = space.questions[call.id()] ?: throw Fail(404, "找不到这个问题")
    val answer = call.str("answer").trim()
    if (answer.isEmpty() || answer.length > 500) throw Fail(400, "回答需 1–500 个字")
    if (questionJson(question, me).optBoolean("closed")) throw Fail(409, "这个问题已经结束")
    val answers = question.getJSONObject("answers")
    if (answers.has(me.id.toString())) throw Fail(409, "已经回答过了")
    answers.put(me.id.toString(), jo("answer" to answer, "answered_at" to now()))
    if (space.members.size == 2 && space.members.all { answers.has(it.toString()) }) {
        question.put("revealed", true).put("revealed_at", now())
        earn(space, "question")
    }
    return questionJson(question, me)
}

// ---- games: 5 rounds of "pick A/B and guess the partner's pick" ----

fun Store.gameJson(game: JSONObject, me: User, space: Space): JSONObject {
    val rounds = game.getJSONArray("rounds")
    val current = game.optInt("current")
    val history = (0 until current).map { rounds.getJSONObject(it).copy().put("index", it).put("revealed", true) }
    val players = (space.members + history.flatMap { it.getJSONObject("answers").keys().asSequence().map(String::toLong).toList() }).distinct()
    val scores = JSONObject()
    players.forEach { id ->
        scores.put(id.toString(), history.count { round ->
            val answers = round.getJSONObject("answers")
            val mine = answers.optJSONObject(id.toString())
            val other = answers.keys().asSequence().firstOrNull { it != id.toString() }?.let { answers.optJSONObject(it) }
            mine != null && other != null && mine.optInt("guess", -1) == other.optInt("choice", -2)
        })
    }
    val round = if (current < rounds.length()) rounds.getJSONObject(current) else null
    val answers = round?.getJSONObject("answers")
    return jo(
        "id" to game.optLong("id"), "kind" to "preference", "status" to game.text("status"), "created_by" to game.opt("created_by"),
        "created_at" to game.text("created_at"), "completed_at" to game.opt("completed_at"), "rounds_total" to rounds.length(),
        "revealed_rounds" to current, "scores" to scores, "round_history" to history,
        "current_round" to round?.let {
            jo("index" to current, "prompt" to it.text("prompt"), "options" to it.getJSONArray("options"),
                "my_answer" to answers!!.optJSONObject(me.id.toString()),
                "partner_answered" to answers.keys().asSequence().any { k -> k != me.id.toString() })
        },
    )
}

fun Store.games(call: Call): JSONObject {
    val space = call.me.space
    return jo("items" to space.games.values.sortedByDescending { it.optLong("id") }.map { gameJson(it, call.me, space) })
}

fun Store.newGame(call: Call): JSONObject {
    val space = call.me.space
    val id = newId()
    val picks = GAME_ROUNDS.shuffled(Random(id)).take(5)
    val game = jo("id" to id, "status" to "active", "created_by" to call.me.id, "created_at" to now(), "completed_at" to null, "current" to 0,
        "rounds" to picks.map { (prompt, options) -> jo("prompt" to prompt, "options" to options, "answers" to JSONObject()) })
    space.games[id] = game
    return gameJson(game, call.me, space)
}

fun Store.game(call: Call): JSONObject {
    val space = call.me.space
    return gameJson(space.games[call.id()] ?: throw Fail(404, "找不到这局游戏"), call.me, space)
}

fun Store.answerGame(call: Call): JSONObject {
    val me = call.me
    val space = me.space
    val game = space.games[call.id()] ?: throw Fail(404, "找不到这局游戏")
    val choice = call.str("choice").toIntOrNull()
    val guess = call.str("guess").toIntOrNull()
    if (choice !in 0..1 || guess !in 0..1) throw Fail(400, "choice 和 guess 需为 0 或 1")
    if (game.text("status") == "completed") throw Fail(409, "这一局已经结束")
    val rounds = game.getJSONArray("rounds")
    val answers = rounds.getJSONObject(game.optInt("current")).getJSONObject("answers")
    if (answers.has(me.id.toString())) throw Fail(409, "这一题已经回答过了")
    answers.put(me.id.toString(), jo("choice" to choice, "guess" to guess))
    if (answers.length() >= 2) {
        game.put("current", game.optInt("current") + 1)
        if (game.optInt("current") >= rounds.length()) {
            game.put("status", "completed").put("completed_at", now())
            earn(space, "game")
        }
    }
    return gameJson(game, me, space)
}
