// Stand-in for the XiaoWo product's API server (the real one can't be had): accounts, spaces, pairing, /me, export.
package cn.ralnorel.xiaowo.standin

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

typealias Table = LinkedHashMap<Long, JSONObject>

class User(val id: Long, val username: String, val salt: String, val passwordHash: String, var displayName: String, var space: Space) {
    var membershipVersion = 1L
    var avatar: ByteArray? = null
    var avatarVersion = ""
    var avatarUpdatedAt = ""
}

/** A couple's space. Entity ids are unique per server, but lookups always go through the caller's space. */
class Space(val id: Long, var name: String, val createdAt: String) {
    var togetherDate = ""
    var revision = 1
    val members = mutableListOf<Long>()
    var personalCopy = false
    var archivedAt: String? = null
    val formerMembers = mutableListOf<Long>()
    var tasks = Table(); var memories = Table(); var media = Table(); var albums = Table(); var anniversaries = Table()
    var questions = Table(); var games = Table()
    var publications = LinkedHashMap<String, JSONObject>()
    var photos = HashMap<Long, ByteArray>()
    var pet = JSONObject()
    var earned = HashMap<String, Int>()
    var dialogueTurn = 0
}

class Invite(val code: String, val space: Space, val creator: Long, val createdAt: Instant, val expiresAt: Instant) {
    var usedBy: Long? = null
    var revoked = false
}

class Store(val server: StandInServer) {
    private var nextId = 100L
    val users = LinkedHashMap<Long, User>()
    val spaces = LinkedHashMap<Long, Space>()
    val tokens = HashMap<String, Long>()
    val invites = ArrayList<Invite>()
    private val operations = HashMap<String, Reply>()
    val site = Site()

    fun newId() = ++nextId
    fun now(): String = OffsetDateTime.now(server.clock).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    fun instant(): Instant = server.clock.instant().truncatedTo(ChronoUnit.SECONDS)
    fun today(): LocalDate = LocalDate.now(server.clock)

    fun authenticate(token: String): User {
        val user = tokens[token]?.let { users[it] } ?: throw Fail(401, "登录已失效，请重新登录")
        purgeRecycleBin(user.space)
        return user
    }

    /** A repeated operation_id of the same user gets the first successful reply without doing the work again. */
    fun idempotent(user: User?, operation: String, work: () -> Reply): Reply {
        if (user == null || operation.isBlank()) return work()
        val key = "${user.id}:$operation"
        operations[key]?.let { return it }
        return work().also { if (it.status in 200..299) operations[key] = it }
    }

    // ---- accounts ----

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun newAccount(call: Call, space: Space): User {
        val username = call.str("username").trim()
        val password = call.str("password")
        val name = call.str("display_name").trim()
        if (!Regex("[\\p{L}\\p{N}_.@+-]{2,32}").matches(username)) throw Fail(400, "用户名需 2–32 个字符，只能含字母、数字和 _ . @ + -")
        if (password.codePointCount(0, password.length) !in 8..128) throw Fail(400, "密码需 8–128 个字符")
        if (name.codePointCount(0, name.length) !in 1..40) throw Fail(400, "昵称需 1–40 个字符")
        if (users.values.any { it.username == username }) throw Fail(409, "这个用户名已被使用")
        val salt = randomHex(16)
        val user = User(newId(), username, salt, hash(salt, password), name, space)
        users[user.id] = user
        space.members += user.id
        return user
    }

    private fun session(user: User): JSONObject {
        val token = randomHex(40)
        tokens[token] = user.id
        return jo("token" to token, "user" to userJson(user), "space" to spaceJson(user.space))
    }

    fun newSpace(name: String = "两人小窝"): Space {
        val space = Space(newId(), name, now())
        spaces[space.id] = space
        space.pet = newPet(space)
        return space
    }

    fun login(call: Call): JSONObject {
        val user = users.values.firstOrNull { it.username == call.str("username").trim() }
        if (user == null || user.passwordHash != hash(user.salt, call.str("password"))) throw Fail(401, "账号或密码不正确")
        return session(user)
    }

    fun bootstrap(call: Call): JSONObject {
        if (call.str("bootstrap_code").trim() != server.bootstrapCode) throw Fail(403, "开通码不正确")
        val space = newSpace()
        return try { session(newAccount(call, space)) } catch (fail: Fail) { spaces.remove(space.id); throw fail }
    }

    fun join(call: Call): JSONObject {
        val invite = usableInvite(call.str("invite_code").trim())
        val user = newAccount(call, invite.space)
        useInvite(invite, user)
        return session(user)
    }

    fun logout(call: Call): JSONObject {
        tokens.remove(call.token)
        return jo("ok" to true)
    }

    fun updateMe(call: Call): JSONObject {
        val name = call.str("display_name").trim()
        if (name.codePointCount(0, name.length) !in 1..40) throw Fail(400, "昵称需 1–40 个字符")
        call.me.displayName = name
        return userJson(call.me)
    }

    fun updateSpace(call: Call): JSONObject {
        val space = call.me.space
        checkRevision(call, space.revision)
        if (call.has("name")) {
            val name = call.str("name").trim()
            if (name.length > 40) throw Fail(400, "空间名称最多 40 个字")
            space.name = name
        }
        if (call.has("together_date")) space.togetherDate = optionalDate(call, "together_date")
        space.revision++
        return spaceJson(space)
    }

    // ---- invites and pairing ----

    fun createInvite(call: Call, custom: String): JSONObject {
        val me = call.me
        val space = me.space
        if (space.members.size >= 2) throw Fail(409, "你们已经配对，无需再邀请")
        val code = custom.trim().ifEmpty { randomCode(8) }
        if (!Regex("[A-Za-z0-9_-]{4,32}").matches(code)) throw Fail(400, "邀请码需 4–32 位字母、数字、_ 或 -")
        if (invites.any { it.code == code && active(it) && it.space !== space }) throw Fail(409, "这个邀请码正在被使用，请换一个")
        invites.filter { it.space === space && active(it) }.forEach { it.revoked = true }
        val invite = Invite(code, space, me.id, instant(), instant().plusSeconds(24 * 3600))
        invites += invite
        val json = inviteJson(invite)
        return jo("invite" to json, "code" to invite.code, "expires_at" to json.get("expires_at"))
    }

    fun currentInvite(call: Call): JSONObject =
        jo("invite" to invites.lastOrNull { it.space === call.me.space && active(it) }?.let(::inviteJson))

    private fun inviteJson(invite: Invite) = jo(
        "code" to invite.code, "space_id" to invite.space.id, "created_by" to invite.creator,
        "created_at" to invite.createdAt.toString(), "expires_at" to invite.expiresAt.toString(), "single_use" to true,
    )

    private fun active(invite: Invite) = !invite.revoked && invite.usedBy == null && instant().isBefore(invite.expiresAt)

    private fun usableInvite(code: String): Invite {
        if (code.isEmpty()) throw Fail(400, "请输入邀请码")
        val invite = invites.lastOrNull { it.code == code } ?: throw Fail(400, "邀请码不存在，请确认大小写")
        if (!active(invite)) throw Fail(400, "邀请码已失效（24 小时内有效，只能使用一次）")
        if (invite.space.members.size >= 2) throw Fail(409, "对方的小窝已经有两位成员")
        return invite
    }

    private fun useInvite(invite: Invite, user: User) {
        invite.usedBy = user.id
        invite.space.revision++
    }

    private fun archive(space: Space) {
        space.archivedAt = instant().toString()
        space.formerMembers.clear(); space.formerMembers += space.members
        space.members.clear()
    }

    private fun moved(user: User, to: Space) {
        user.space = to
        user.membershipVersion++
    }

    /** The signed-in user moves into the inviter's space; their old space becomes an archive (an empty one is dropped). */
    fun joinExisting(call: Call): JSONObject {
        if (!call.args.optBoolean("confirm")) throw Fail(400, "需要确认加入")
        val me = call.me
        val old = me.space
        if (call.has("revision")) checkRevision(call, old.revision)
        val invite = usableInvite(call.str("invite_code").trim())
        if (invite.space === old) throw Fail(400, "不能使用自己小窝的邀请码")
        if (old.members.size >= 2) throw Fail(409, "请先解除当前配对")
        val kept = listOf(old.tasks, old.memories, old.media, old.albums, old.anniversaries).any { it.isNotEmpty() }
        if (kept) archive(old) else spaces.remove(old.id)
        invite.space.members += me.id
        moved(me, invite.space)
        useInvite(invite, me)
        tokens.entries.removeIf { it.value == me.id }
        return jo("user" to userJson(me), "space" to spaceJson(me.space), "message" to "已加入对方的小窝，请重新登录")
    }

    /** The shared space is archived; each former member gets a personal copy of it as their new space. */
    fun unpair(call: Call): JSONObject {
        if (!call.args.optBoolean("confirm")) throw Fail(400, "需要确认解除配对")
        val me = call.me
        val old = me.space
        if (call.has("revision")) checkRevision(call, old.revision)
        if (old.members.size < 2) throw Fail(409, "还没有配对")
        val members = old.members.mapNotNull { users[it] }
        archive(old)
        for (member in members) {
            val copy = copySpace(old)
            copy.members += member.id
            moved(member, copy)
        }
        site.forget(old.id)
        invites.filter { it.space === old }.forEach { it.revoked = true }
        tokens.entries.removeIf { it.value == me.id }
        return jo("user" to userJson(me), "space" to spaceJson(me.space), "message" to "已解除配对，请重新登录")
    }

    private fun copySpace(source: Space): Space {
        val space = newSpace(source.name)
        fun Table.dup() = Table().also { t -> forEach { (k, v) -> t[k] = v.copy() } }
        space.togetherDate = source.togetherDate
        space.personalCopy = true
        space.tasks = source.tasks.dup(); space.memories = source.memories.dup(); space.media = source.media.dup()
        space.albums = source.albums.dup(); space.anniversaries = source.anniversaries.dup()
        space.questions = source.questions.dup(); space.games = source.games.dup()
        space.photos = HashMap(source.photos)
        space.pet = source.pet.copy()
        space.earned = HashMap(source.earned)
        return space
    }

    fun archives(call: Call): JSONObject = jo("items" to spaces.values
        .filter { it.archivedAt != null && call.me.id in it.formerMembers }
        .sortedByDescending { it.archivedAt }
        .map {
            jo("space_id" to it.id, "name" to it.name.ifBlank { "两人小窝" }, "archived_at" to it.archivedAt,
                "created_at" to it.createdAt, "member_names" to it.formerMembers.mapNotNull { id -> users[id]?.displayName },
                "memories" to it.memories.size, "photos" to it.media.size)
        })

    fun archiveExport(call: Call): Reply {
        val space = spaces[call.id()]?.takeIf { it.archivedAt != null && call.me.id in it.formerMembers }
            ?: throw Fail(404, "找不到这个历史空间")
        return export(space)
    }

    // ---- avatars ----

    fun setAvatar(call: Call): JSONObject {
        val bytes = call.files["file"] ?: throw Fail(400, "缺少头像图片")
        if (bytes.isEmpty() || bytes.size > 1024 * 1024) throw Fail(400, "头像需小于 1 MB")
        val me = call.me
        me.avatar = bytes
        me.avatarVersion = randomHex(12)
        me.avatarUpdatedAt = now()
        return avatarReply(me)
    }

    fun removeAvatar(call: Call): JSONObject {
        val me = call.me
        me.avatar = null; me.avatarVersion = ""; me.avatarUpdatedAt = now()
        return avatarReply(me)
    }

    private fun avatarJson(user: User) = if (user.avatar == null) JSONObject.NULL
    else jo("schema" to 1, "avatar_schema" to 1, "version" to user.avatarVersion, "updated_at" to user.avatarUpdatedAt)

    private fun avatarReply(user: User) = jo(
        "schema" to 1, "id" to user.id, "avatar_version" to user.avatarVersion,
        "member" to jo("schema" to 1, "id" to user.id, "avatar_version" to user.avatarVersion, "avatar" to avatarJson(user)),
    )

    fun avatarBytes(call: Call, version: String): Reply {
        val member = users[call.id()]?.takeIf { it.id in call.me.space.members || it === call.me } ?: throw Fail(404, "找不到这位成员")
        val bytes = member.avatar ?: throw Fail(404, "还没有头像")
        if (version.isNotBlank() && version != member.avatarVersion) throw Fail(404, "头像已更新")
        return Reply(200, bytes, "image/jpeg")
    }

    // ---- snapshot ----

    fun userJson(user: User) = jo(
        "id" to user.id, "username" to user.username, "display_name" to user.displayName,
        "membership_version" to user.membershipVersion, "avatar_version" to user.avatarVersion, "space_id" to user.space.id,
    )

    fun spaceJson(space: Space) = jo(
        "id" to space.id, "name" to space.name, "together_date" to space.togetherDate, "revision" to space.revision,
        "created_at" to space.createdAt, "personal_copy" to space.personalCopy, "member_count" to space.members.size,
    )

    fun memberJson(user: User) = jo(
        "id" to user.id, "display_name" to user.displayName, "username" to user.username,
        "avatar_version" to user.avatarVersion, "avatar" to avatarJson(user),
    )

    fun snapshot(me: User): JSONObject {
        val space = me.space
        val newestFirst = { table: Table -> table.values.sortedByDescending { it.optLong("id") } }
        return jo(
            "user" to userJson(me),
            "space" to spaceJson(space),
            "members" to space.members.mapNotNull { users[it] }.map(::memberJson),
            "current_member_id" to me.id,
            "personal_copy" to space.personalCopy,
            "tasks" to newestFirst(space.tasks),
            "memories" to newestFirst(space.memories),
            "media" to newestFirst(space.media),
            "albums" to newestFirst(space.albums),
            "anniversaries" to space.anniversaries.values.sortedBy { it.text("date") },
            "question" to questionJson(dailyQuestion(space), me),
            "pet" to petJson(space),
            "website" to jo("bound" to (site.boundSpace == space.id), "site_url" to site.url(this)),
            "server_time" to now(),
            "synced_at" to now(),
        )
    }

    // ---- shared rules ----

    fun checkRevision(call: Call, current: Int) {
        if (!call.has("revision") || call.str("revision").isBlank()) throw Fail(400, "缺少 revision")
        val sent = call.str("revision").toIntOrNull() ?: throw Fail(400, "revision 不是数字")
        if (sent != current) throw Fail(409, "内容已被更新（当前版本 $current），请刷新后再改")
    }

    fun optionalDate(call: Call, key: String): String {
        val value = call.str(key).trim()
        if (value.isNotEmpty()) runCatching { LocalDate.parse(value) }.getOrElse { throw Fail(400, "$key 需为 YYYY-MM-DD") }
        return value
    }

    // ---- export ----

    fun export(space: Space): Reply {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun entry(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            fun json(name: String, value: Any) = entry(name, (if (value is JSONArray) value.toString(2) else (value as JSONObject).toString(2)).toByteArray())
            val members = (space.members + space.formerMembers).distinct().mapNotNull { users[it] }
            json("space.json", jo("space" to spaceJson(space), "archived_at" to space.archivedAt, "members" to members.map(::memberJson), "exported_at" to now()))
            json("tasks.json", wrap(space.tasks.values) as JSONArray)
            json("memories.json", wrap(space.memories.values) as JSONArray)
            json("media.json", wrap(space.media.values) as JSONArray)
            json("albums.json", wrap(space.albums.values) as JSONArray)
            json("anniversaries.json", wrap(space.anniversaries.values) as JSONArray)
            json("questions.json", wrap(space.questions.values) as JSONArray)
            json("games.json", wrap(space.games.values) as JSONArray)
            json("pet.json", petJson(space))
            space.media.values.forEach { photo -> space.photos[photo.optLong("id")]?.let { entry("photos/${photo.optLong("id")}.jpg", it) } }
            members.forEach { user -> user.avatar?.let { entry("avatars/${user.id}.jpg", it) } }
        }
        return Reply(200, out.toByteArray(), "application/zip")
    }
}
