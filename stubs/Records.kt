// Stand-in for the XiaoWo product's API server (the real one can't be had): tasks, memories, photos, albums, anniversaries.
package cn.ralnorel.xiaowo.standin

import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject

private fun Table.find(call: Call, what: String, index: Int = 0): JSONObject = this[call.id(index)] ?: throw Fail(404, "找不到这个$what")

private fun Store.touch(entity: JSONObject): JSONObject {
    entity.put("revision", entity.optInt("revision") + 1)
    entity.put("updated_at", now())
    return entity
}

private fun title(call: Call, max: Int, required: Boolean = true): String {
    val value = call.str("title").trim()
    if (required && value.isEmpty()) throw Fail(400, "请填写标题")
    if (value.codePointCount(0, value.length) > max) throw Fail(400, "标题最多 $max 个字")
    return value
}

/** The media ids of a request, each a photo of this space (live ones only when [live]). */
private fun mediaIds(call: Call, space: Space, limit: Int, live: Boolean = true): List<Long> {
    val array = call.args.optJSONArray("media_ids") ?: JSONArray()
    val ids = (0 until array.length()).map { array.optString(it).toLongOrNull() ?: throw Fail(400, "media_ids 需为照片编号") }.distinct()
    if (ids.size > limit) throw Fail(400, "最多 $limit 张照片")
    ids.forEach { id ->
        val photo = space.media[id] ?: throw Fail(400, "照片 $id 不存在")
        if (live && !photo.isNull("deleted_at")) throw Fail(400, "照片 $id 已在回收站")
    }
    return ids
}

private fun mine(call: Call, entity: JSONObject) =
    call.me.space.personalCopy || entity.isNull("created_by") || entity.optLong("created_by") == call.me.id

// ---- tasks ----

fun Store.createTask(call: Call): JSONObject {
    val me = call.me
    val task = jo(
        "id" to newId(), "title" to title(call, 80), "note" to call.str("note").trim(), "status" to "wanted", "origin" to "wish",
        "kind" to call.str("kind"), "icon" to call.str("icon"), "completion_note" to "", "submitted_by" to null,
        "completed_count" to 0, "created_by" to me.id, "created_at" to now(), "updated_at" to now(), "revision" to 1,
    )
    me.space.tasks[task.optLong("id")] = task
    return task
}

fun Store.updateTask(call: Call): JSONObject {
    val task = call.me.space.tasks.find(call, "小事")
    checkRevision(call, task.optInt("revision"))
    if (call.has("title")) task.put("title", title(call, 80))
    if (call.has("note")) task.put("note", call.str("note").trim())
    return touch(task)
}

fun Store.deleteTask(call: Call): JSONObject {
    val space = call.me.space
    val task = space.tasks.find(call, "小事")
    checkRevision(call, task.optInt("revision"))
    space.tasks.remove(task.optLong("id"))
    return jo("deleted" to true, "id" to task.optLong("id"))
}

private fun Store.newMemory(call: Call, space: Space, title: String, taskId: Long, author: Long?): JSONObject {
    val note = call.str("completion_note").trim()
    val memory = jo(
        "id" to newId(), "title" to title, "completion_note" to note, "occurred_on" to optionalDate(call, "occurred_on").ifEmpty { today().toString() },
        "media_ids" to mediaIds(call, space, 9), "task_id" to taskId, "created_by" to author, "created_at" to now(), "updated_at" to now(),
        "read_by" to listOfNotNull(author), "legacy" to false, "revision" to 1,
    )
    space.memories[memory.optLong("id")] = memory
    earn(space, "memory") { space.pet.put("food", space.pet.optInt("food") + 1) }
    return memory
}

/** Records a wanted/in-progress task as done: a memory linked to it. */
fun Store.recordTask(call: Call): JSONObject {
    val space = call.me.space
    val task = space.tasks.find(call, "小事")
    checkRevision(call, task.optInt("revision"))
    if (task.text("origin") == "direct_record") throw Fail(400, "这条记录不能再次记下")
    if (task.text("status") == "pending_confirmation") throw Fail(409, "这件事正等待确认")
    val memory = newMemory(call, space, task.text("title"), task.optLong("id"), call.me.id)
    task.put("status", "done").put("completion_note", memory.text("completion_note")).put("completed_count", task.optInt("completed_count") + 1)
    return jo("memory" to memory, "task" to touch(task))
}

/** start / submit (→ pending_confirmation) / confirm (by the partner → done + memory) / withdraw (by the submitter). */
fun Store.transitionTask(call: Call): JSONObject {
    val me = call.me
    val space = me.space
    val task = space.tasks.find(call, "小事")
    checkRevision(call, task.optInt("revision"))
    val pending = task.text("status") == "pending_confirmation"
    val submitter = if (task.isNull("submitted_by")) null else task.optLong("submitted_by")
    var memory: JSONObject? = null
    when (call.str("action")) {
        "start" -> if (pending) throw Fail(409, "这件事正等待确认") else task.put("status", "in_progress")
        "submit" -> {
            if (pending) throw Fail(409, "已经在等待确认")
            task.put("status", "pending_confirmation").put("submitted_by", me.id).put("completion_note", call.str("completion_note").trim())
        }
        "confirm" -> {
            if (!pending) throw Fail(409, "这件事不在待确认状态")
            if (submitter == me.id) throw Fail(403, "需要由另一半确认")
            memory = newMemory(withArgs(call, jo("completion_note" to task.text("completion_note"))), space, task.text("title"), task.optLong("id"), submitter)
            task.put("status", "done").put("submitted_by", JSONObject.NULL).put("completed_count", task.optInt("completed_count") + 1)
        }
        "withdraw" -> {
            if (!pending) throw Fail(409, "这件事不在待确认状态")
            if (submitter != me.id) throw Fail(403, "只有提交的人可以撤回")
            task.put("status", "wanted").put("submitted_by", JSONObject.NULL)
        }
        else -> throw Fail(400, "action 需为 start、submit、confirm 或 withdraw")
    }
    return jo("task" to touch(task), "memory" to memory)
}

private fun withArgs(call: Call, args: JSONObject) = Call(call.method, call.groups, args, call.files, call.user, call.token)

// ---- memories ----

/** A direct record: a memory plus its hidden backing task (origin direct_record). */
fun Store.createMemory(call: Call): JSONObject {
    val space = call.me.space
    val title = title(call, 80, required = false)
    if (title.isEmpty() && call.str("completion_note").isBlank()) throw Fail(400, "请填写标题或正文")
    val task = jo(
        "id" to newId(), "title" to title, "note" to "", "status" to "done", "origin" to "direct_record", "completion_note" to "",
        "submitted_by" to null, "completed_count" to 1, "created_by" to call.me.id, "created_at" to now(), "updated_at" to now(), "revision" to 1,
    )
    val memory = newMemory(call, space, title, task.optLong("id"), call.me.id)
    space.tasks[task.optLong("id")] = task.put("completion_note", memory.text("completion_note"))
    return jo("memory" to memory)
}

fun Store.updateMemory(call: Call): JSONObject {
    val space = call.me.space
    val memory = space.memories.find(call, "记录")
    checkRevision(call, memory.optInt("revision"))
    if (!mine(call, memory)) throw Fail(403, "只能修改自己写的记录")
    if (call.has("completion_note")) memory.put("completion_note", call.str("completion_note").trim())
    if (call.has("occurred_on")) memory.put("occurred_on", optionalDate(call, "occurred_on"))
    if (call.has("media_ids")) memory.put("media_ids", wrap(mediaIds(call, space, 9, live = false)))
    val task = space.tasks[memory.optLong("task_id")]
    if (call.has("title") && task?.text("origin") == "direct_record") {
        memory.put("title", title(call, 80, required = false))
        touch(task.put("title", memory.text("title")))
    }
    return touch(memory)
}

fun Store.readMemory(call: Call): JSONObject {
    val memory = call.me.space.memories.find(call, "记录")
    val readBy = memory.longs("read_by")
    if (call.me.id !in readBy) memory.put("read_by", wrap(readBy + call.me.id))
    return memory
}

fun Store.deleteMemory(call: Call): JSONObject {
    val space = call.me.space
    val memory = space.memories.find(call, "记录")
    checkRevision(call, memory.optInt("revision"))
    if (!mine(call, memory)) throw Fail(403, "只能删除自己写的记录")
    space.memories.remove(memory.optLong("id"))
    space.tasks[memory.optLong("task_id")]?.takeIf { it.text("origin") == "direct_record" }?.let { space.tasks.remove(it.optLong("id")) }
    return jo("deleted" to true, "id" to memory.optLong("id"))
}

// ---- photos ----

fun Store.uploadMedia(call: Call): JSONObject {
    val space = call.me.space
    val bytes = call.files["file"] ?: throw Fail(400, "缺少照片文件（multipart 字段 file）")
    if (bytes.isEmpty() || bytes.size > 20 * 1024 * 1024) throw Fail(400, "单张照片需小于 20 MB")
    val photo = jo(
        "id" to newId(), "caption" to call.str("caption").trim(), "created_by" to call.me.id, "created_at" to now(),
        "updated_at" to now(), "deleted_at" to null, "revision" to 1, "size" to bytes.size, "content_type" to "image/jpeg",
    )
    space.media[photo.optLong("id")] = photo
    space.photos[photo.optLong("id")] = bytes
    return jo("photo" to photo)
}

fun Store.updateMedia(call: Call): JSONObject {
    val photo = call.me.space.media.find(call, "照片")
    checkRevision(call, photo.optInt("revision"))
    val caption = call.str("caption").trim()
    if (caption.length > 500) throw Fail(400, "备注最多 500 字")
    if (call.has("caption")) photo.put("caption", caption)
    return touch(photo)
}

fun Store.deleteMedia(call: Call): JSONObject {
    val photo = call.me.space.media.find(call, "照片")
    checkRevision(call, photo.optInt("revision"))
    if (!mine(call, photo)) throw Fail(403, "只能删除自己上传的照片")
    if (!photo.isNull("deleted_at")) throw Fail(409, "照片已在回收站")
    return touch(photo.put("deleted_at", now()))
}

fun Store.restoreMedia(call: Call): JSONObject {
    val photo = call.me.space.media.find(call, "照片")
    if (call.has("revision")) checkRevision(call, photo.optInt("revision"))
    if (!mine(call, photo)) throw Fail(403, "只能恢复自己上传的照片")
    if (photo.isNull("deleted_at")) throw Fail(409, "照片不在回收站")
    return touch(photo.put("deleted_at", JSONObject.NULL))
}

/** Photos in the recycle bin for more than 7 days are gone for good, also from memories and albums. */
fun Store.purgeRecycleBin(space: Space) {
    val limit = OffsetDateTime.now(server.clock).minusDays(7)
    val expired = space.media.values.filter { !it.isNull("deleted_at") && OffsetDateTime.parse(it.text("deleted_at")).isBefore(limit) }.map { it.optLong("id") }
    if (expired.isEmpty()) return
    expired.forEach { space.media.remove(it); space.photos.remove(it) }
    (space.memories.values + space.albums.values).forEach { item ->
        val ids = item.longs("media_ids")
        if (ids.removeAll(expired)) item.put("media_ids", wrap(ids))
        if (item.has("cover_media_id") && item.optLong("cover_media_id") in expired) item.put("cover_media_id", JSONObject.NULL)
    }
}

fun Store.photoBytes(call: Call): Reply {
    val space = call.me.space
    val bytes = space.photos[call.id()]?.takeIf { space.media.containsKey(call.id()) } ?: throw Fail(404, "找不到这张照片")
    return Reply(200, bytes, "image/jpeg")
}

// ---- albums ----

private fun Store.albumFields(call: Call, album: JSONObject, space: Space) {
    if (call.has("title") || !album.has("title")) album.put("title", title(call, 80))
    if (call.has("event_date")) album.put("event_date", optionalDate(call, "event_date").ifEmpty { null } ?: JSONObject.NULL)
    if (call.has("cover_media_id")) {
        val cover = call.str("cover_media_id").trim()
        if (cover.isNotEmpty() && cover.toLongOrNull()?.let { space.media[it] }?.isNull("deleted_at") != true) throw Fail(400, "封面照片不存在")
        album.put("cover_media_id", cover.toLongOrNull() ?: JSONObject.NULL)
    }
    if (call.has("media_ids")) album.put("media_ids", wrap(mediaIds(call, space, 500, live = false)))
}

fun Store.createAlbum(call: Call): JSONObject {
    val space = call.me.space
    val album = jo("id" to newId(), "event_date" to null, "cover_media_id" to null, "media_ids" to emptyList<Long>(),
        "created_by" to call.me.id, "created_at" to now(), "updated_at" to now(), "revision" to 1)
    albumFields(call, album, space)
    space.albums[album.optLong("id")] = album
    return album
}

fun Store.updateAlbum(call: Call): JSONObject {
    val space = call.me.space
    val album = space.albums.find(call, "相册")
    checkRevision(call, album.optInt("revision"))
    albumFields(call, album, space)
    return touch(album)
}

fun Store.deleteAlbum(call: Call): JSONObject {
    val album = call.me.space.albums.find(call, "相册")
    checkRevision(call, album.optInt("revision"))
    call.me.space.albums.remove(album.optLong("id"))
    return jo("deleted" to true, "id" to album.optLong("id"))
}

// ---- anniversaries ----

private fun Store.anniversaryFields(call: Call, day: JSONObject) {
    if (call.has("title") || !day.has("title")) day.put("title", title(call, 40))
    if (call.has("date") || !day.has("date")) day.put("date", optionalDate(call, "date").ifEmpty { throw Fail(400, "请选择日期") })
    if (call.has("annual")) day.put("annual", call.args.optBoolean("annual"))
    if (call.has("pinned")) day.put("pinned", call.args.optBoolean("pinned"))
}

fun Store.createAnniversary(call: Call): JSONObject {
    val day = jo("id" to newId(), "annual" to true, "pinned" to false, "created_by" to call.me.id, "created_at" to now(), "updated_at" to now(), "revision" to 1)
    anniversaryFields(call, day)
    call.me.space.anniversaries[day.optLong("id")] = day
    return day
}

fun Store.updateAnniversary(call: Call): JSONObject {
    val day = call.me.space.anniversaries.find(call, "纪念日")
    checkRevision(call, day.optInt("revision"))
    anniversaryFields(call, day)
    return touch(day)
}

fun Store.deleteAnniversary(call: Call): JSONObject {
    val day = call.me.space.anniversaries.find(call, "纪念日")
    checkRevision(call, day.optInt("revision"))
    call.me.space.anniversaries.remove(day.optLong("id"))
    return jo("deleted" to true, "id" to day.optLong("id"))
}
