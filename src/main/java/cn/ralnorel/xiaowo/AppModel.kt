package cn.ralnorel.xiaowo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(
    val context: Context,
    private val scope: CoroutineScope
) {
    private val store = SessionStore(context)
    var server by mutableStateOf("")
        private set
    var token by mutableStateOf(store.read("token"))
        private set
    var state by mutableStateOf(readState())
        private set
    var lastSync by mutableStateOf(store.read("synced_at"))
        private set
    var offline by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
    var reminderEnabled by mutableStateOf(store.read("reminders") == "true")
        private set
    var uploads by mutableStateOf(readUploads())
        private set
    var uploadStatus by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    private val pendingOperations = mutableMapOf<String, String>()
    @Volatile
    private var stateRevision = 0L

    init {
        runCatching { JSONObject(store.read("operations")) }.getOrDefault(JSONObject()).let {
            for (key in it.keys()) {
                val scoped = if (key.startsWith("user:")) key else "user:${userId}|$key"
                pendingOperations[scoped] = it.getString(key)
            }
        }
        store.write("operations", JSONObject(pendingOperations.toMap()).toString())
        val currentServer = store.read("server").trimEnd(*charArrayOf())
        if (currentServer != server.trimEnd(*charArrayOf())) {
            clearSession(clearDrafts = currentServer.isNotBlank())
            store.write("memberships", "{}")
            if (currentServer.isNotBlank()) message = "应用连接已更新，请重新登录。"
        }
        rememberMembership(obj(state, "user"), obj(state, "space"))
        store.write("server", server)
    }

    private fun readState() = runCatching { JSONObject(store.read("state")) }.getOrDefault(JSONObject())

    private fun readUploads(): Map<String, String> = runCatching {
        val value = JSONObject(store.read("uploads"))
        value.keys().asSequence().associateWith(value::getString)
    }.getOrDefault(emptyMap())

    fun addUploads(uris: List<Uri>) {
        val next = uploads.toMutableMap()
        uris.forEach { if (next.size < 9 && it.toString() !in next) next[it.toString()] = "" }
        uploads = next
        saveUploads()
    }

    fun caption(uri: String, caption: String) {
        uploads = uploads + (uri to caption)
        saveUploads()
    }

    fun removeUpload(uri: String) {
        uploads = uploads - uri
        runCatching {
            context.contentResolver.releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        saveUploads()
    }

    private fun saveUploads() {
        store.write("uploads", JSONObject(uploads).toString())
    }

    fun uploadPending() {
        val pending = uploads.map { (uri, caption) -> Uri.parse(uri) to caption }
        uploadBatch(pending) { uri, done, status ->
            uploadStatus = uploadStatus + (uri.toString() to status)
            if (done) removeUpload(uri.toString())
        }
    }

    val userId get() = obj(state, "user").identity()
    val authenticated get() = token.isNotBlank()

    private fun draftKey(key: String) = "$userId:$key"

    fun readDraft(key: String): JSONObject? {
        if (!authenticated || userId.isBlank()) return null
        return runCatching { JSONObject(store.read("drafts")).optJSONObject(draftKey(key)) }.getOrNull()
    }

    fun writeDraft(key: String, value: JSONObject) {
        if (!authenticated || userId.isBlank()) return
        val drafts = runCatching { JSONObject(store.read("drafts")) }.getOrDefault(JSONObject())
        drafts.put(draftKey(key), JSONObject(value.toString()))
        store.write("drafts", drafts.toString())
    }

    fun clearDraft(key: String) {
        if (userId.isBlank()) return
        val drafts = runCatching { JSONObject(store.read("drafts")) }.getOrDefault(JSONObject())
        drafts.remove(draftKey(key))
        store.write("drafts", drafts.toString())
    }

    private val api get() = ApiClient(server, token, obj(state, "user").optLong("membership_version"))

    private fun operationFor(fingerprint: String): String {
        val key = "user:$userId|$fingerprint"
        val operation = pendingOperations.getOrPut(key) { UUID.randomUUID().toString() }
        store.write("operations", JSONObject(pendingOperations.toMap()).toString())
        return operation
    }

    private fun finishOperation(fingerprint: String) {
        pendingOperations.remove("user:$userId|$fingerprint")
        store.write("operations", JSONObject(pendingOperations.toMap()).toString())
    }

    fun hasPendingMutation(path: String, method: String, values: JSONObject) =
        pendingOperations.containsKey("user:$userId|$method:$path:$values")

    private fun definitive(error: Exception) =
        error is ApiFailure && error.status in 400..499 && error.status !in listOf(401, 408, 429)

    fun pendingUpload(uri: String) =
        pendingOperations.keys.any { it.startsWith("user:$userId|upload:$uri:") }

    private fun rememberMembership(user: JSONObject, space: JSONObject): Boolean {
        val identity = user.identity()
        val spaceIdentity = space.identity()
        if (identity.isBlank() || spaceIdentity.isBlank()) return false
        val memberships = runCatching { JSONObject(store.read("memberships")) }.getOrDefault(JSONObject())
        val previous = memberships.optJSONObject(identity)
        val version = user.optLong("membership_version")
        val changed = previous != null &&
            membershipChanged(previous.text("space_id"), previous.optLong("version"), spaceIdentity, version)
        memberships.put(identity, json("space_id" to spaceIdentity, "version" to version))
        store.write("memberships", memberships.toString())
        return changed
    }

    private fun failure(error: Exception, quiet: Boolean = false) {
        if (error is CancellationException) return
        val failure = error as? ApiFailure
        offline = failure == null || failure.status >= 500
        if (failure?.status == 401) {
            if (store.read("token") == token) clearSession() else { token = ""; state = JSONObject(); lastSync = "" }
        }
        if (!quiet || failure?.status == 401) message = error.message.orEmpty()
    }

    private fun clearSession(clearDrafts: Boolean = false) {
        stateRevision++
        uploads.keys.forEach {
            runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        if (clearDrafts) {
            pendingOperations.values.forEach { operation ->
                listOf("jpg", "tmp").forEach {
                    java.io.File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
                    java.io.File(context.noBackupFilesDir, "pending-avatar-$operation.$it").delete()
                }
            }
            pendingOperations.clear()
        }
        token = ""
        state = JSONObject()
        lastSync = ""
        uploads = emptyMap()
        uploadStatus = emptyMap()
        store.clearSession(clearDrafts)
        ReminderScheduler.cancel(context)
    }

    fun authenticate(route: String, values: JSONObject, done: () -> Unit = {}) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val cleanServer = ApiClient.validateServer("")
                val result = withContext(Dispatchers.IO) {
                    ApiClient(cleanServer, "", 0).post(route, values)
                }
                val ownerChanged = rememberMembership(obj(result, "user"), obj(result, "space"))
                clearSession(clearDrafts = ownerChanged)
                server = cleanServer
                token = result.text("token")
                require(token.isNotBlank()) { "" }
                state = json("user" to obj(result, "user"), "space" to obj(result, "space"))
                store.write("server", server)
                store.write("token", token)
                done()
                refresh()
            } catch (error: Exception) {
                failure(error)
            } finally {
                busy = false
            }
        }
    }

    fun refresh(quiet: Boolean = false) {
        if (!authenticated || loading) return
        loading = true
        val requestedApi = api
        scope.launch {
            val requestedToken = token
            val requestedRevision = stateRevision
            var retry = false
            try {
                val value = withContext(Dispatchers.IO) { requestedApi.get("/me") }
                if (token != requestedToken) return@launch
                if (stateRevision != requestedRevision) {
                    // Local state changed while loading; load again once this run ends.
                    retry = true
                    return@launch
                }
                if (rememberMembership(obj(value, "user"), obj(value, "space"))) {
                    clearSession(clearDrafts = true)
                    message = "配对关系已更新，请用原账号重新登录。旧空间的待提交草稿已清除。"
                    return@launch
                }
                state = value; offline = false; lastSync = Instant.now().toString()
                val syncedAt = lastSync
                withContext(Dispatchers.IO) {
                    if (token == requestedToken && stateRevision == requestedRevision) {
                        store.write("state", value.toString())
                        store.write("synced_at", syncedAt)
                    }
                }
                if (token == requestedToken && reminderEnabled) ReminderScheduler.schedule(context, state)
            } catch (error: Exception) {
                if (token == requestedToken) failure(error, quiet)
            } finally {
                loading = false
                if (retry && token == requestedToken) refresh(quiet)
            }
        }
    }

    fun createInvite(customCode: String?, done: (JSONObject?, String) -> Unit) {
        if (busy || !authenticated) return done(null, "请等待当前操作完成后重试。")
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            val code = customCode?.trim()?.takeIf(String::isNotEmpty)
            val fingerprint = "invite:${code ?: ""}"
            try {
                val values = code?.let { json("code" to it) } ?: JSONObject()
                val id = operationFor(fingerprint)
                val result = obj(withContext(Dispatchers.IO) {
                    requestedApi.post("/auth/invites", JSONObject(values.toString()).put("operation_id", id))
                }, "invite")
                finishOperation(fingerprint); offline = false; done(result, ""); refresh()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (definitive(error)) finishOperation(fingerprint)
                if (token == requestedToken) failure(error)
                done(null, error.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    fun joinPairing(code: String, done: (Boolean, String) -> Unit) = changePairing("/auth/join-existing", code.trim(), done)

    fun unpair(done: (Boolean, String) -> Unit) = changePairing("/space/unpair", null, done)

    private fun changePairing(path: String, inviteCode: String?, done: (Boolean, String) -> Unit) {
        if (busy || !authenticated || obj(state, "space").identity().isBlank()) return done(false, "")
        busy = true
        val requestedToken = token
        val requestedApi = api
        val space = obj(state, "space")
        val values = json(
            "space_id" to space.optLong(""),
            "revision" to space.optInt("revision"),
            "confirm" to true,
            "operation_id" to UUID.randomUUID().toString()
        ).apply { if (inviteCode != null) put("invite_code", inviteCode) }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { requestedApi.post(path, values) }
                if (token == requestedToken) {
                    clearSession(clearDrafts = true)
                    val message = if (inviteCode == null) "已解除配对，请用原账号重新登录。" else "已加入对方的小窝，请用原账号重新登录。"
                    this@AppModel.message = message
                    done(true, message)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) {
                    failure(error)
                    val text = if (error is ApiFailure && error.status == 401) "登录状态已更新，请重新登录后查看配对结果。" else error.message.orEmpty()
                    message = text
                    done(false, text)
                    if (error is ApiFailure && error.status == 409 && authenticated) refresh(quiet = true)
                }
            } finally {
                busy = false
            }
        }
    }

    fun mutate(path: String, method: String = "POST", values: JSONObject = JSONObject(), done: (JSONObject) -> Unit = {}) {
        if (busy) return
        busy = true
        val fingerprint = "$method:$path:$values"
        val id = operationFor(fingerprint)
        val requestedToken = token
        val request = JSONObject(values.toString()).put("operation_id", id)
        val requestedApi = api
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    if (method == "PUT") requestedApi.put(path, request) else requestedApi.post(path, request)
                }
                if (token == requestedToken) {
                    done(result)
                    finishOperation(fingerprint)
                    offline = false
                    if (!path.endsWith("/read")) message = ""
                    refresh()
                }
            } catch (error: Exception) {
                if (token == requestedToken) {
                    if (definitive(error)) finishOperation(fingerprint)
                    failure(error)
                    if (error is ApiFailure && error.status == 409) refresh(quiet = true)
                }
            } finally {
                busy = false
            }
        }
    }

    fun load(path: String, onFailure: (String) -> Unit = {}, done: (JSONObject) -> Unit) {
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                val value = withContext(Dispatchers.IO) { requestedApi.get(path) }
                if (token == requestedToken) { offline = false; done(value) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) { failure(error); onFailure(error.message ?: "暂时没能读取，请重试。") }
            }
        }
    }

    fun websiteAction(path: String, values: JSONObject = JSONObject(), method: String = "POST", done: (JSONObject?, Exception?) -> Unit) {
        if (busy || !authenticated) return done(null, IllegalStateException("请等待当前操作完成后重试。"))
        require(path.startsWith("/website/") && method in listOf("GET", "POST"))
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    if (method == "GET") requestedApi.get(path) else requestedApi.post(path, values)
                }
                if (token == requestedToken) {
                    offline = false
                    done(result, null)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) {
                    failure(error)
                    done(null, error)
                }
            } finally {
                busy = false
            }
        }
    }

    suspend fun fetchGame(id: String): JSONObject? {
        val requestedToken = token
        val requestedApi = api
        return try {
            val value = withContext(Dispatchers.IO) { requestedApi.get("/website/games/by-id/$id", null) }
            if (token == requestedToken) {
                offline = false
                value
            } else null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == requestedToken) failure(error, quiet = true)
            null
        }
    }

    suspend fun image(id: String, thumbnail: Boolean): ByteArray? {
        val requestedToken = token
        val requestedApi = api
        return try {
            val bytes = withContext(Dispatchers.IO) {
                requestedApi.bytes("/frontal/photos/$id/${if (thumbnail) "thumbnail" else "full"}")
            }
            if (token == requestedToken) bytes else null
        } catch (error: Exception) {
            if (token == requestedToken && error is ApiFailure && error.status == 401) failure(error)
            null
        }
    }

    suspend fun avatar(memberId: String, version: String): ByteArray? {
        if (memberId.toLongOrNull() == null || version.isBlank() || !authenticated) return null
        val requestedToken = token
        val requestedApi = api
        return try {
            val bytes = withContext(Dispatchers.IO) { requestedApi.bytes("/members/$memberId/avatar/$version") }
            if (token == requestedToken) bytes else null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == requestedToken && error is ApiFailure && error.status == 401) failure(error)
            null
        }
    }

    fun pendingAvatarChange() = readDraft("avatar_change") != null

    fun setAvatar(jpeg: ByteArray, done: (Boolean, String) -> Unit) = changeAvatar("upload", jpeg, retry = false, done)

    fun removeAvatar(done: (Boolean, String) -> Unit) = changeAvatar("remove", null, retry = false, done)

    fun retryAvatar(done: (Boolean, String) -> Unit) = changeAvatar("", null, retry = true, done)

    private fun changeAvatar(action: String, jpeg: ByteArray?, retry: Boolean, done: (Boolean, String) -> Unit) {
        if (busy || !authenticated || userId.isBlank()) return done(false, "正在处理，请稍后重试。")
        val draft = readDraft("avatar_change")
        if (draft != null && !retry) return done(false, "上次头像更改还未确认，请先重试。")
        if (retry && draft == null) return done(false, "没有待确认的头像更改。")
        if (!retry && action == "upload" && (jpeg == null || jpeg.isEmpty() || jpeg.size > 1_048_576)) return done(false, "头像未准备好，请重新选择照片。")
        busy = true
        val requestedToken = token
        val requestedApi = api
        val operation = draft?.text("operation") ?: operationFor("avatar-change")
        val actionName = draft?.text("action") ?: action
        val temporary = java.io.File(context.noBackupFilesDir, "pending-avatar-$operation.jpg")
        val staging = java.io.File(context.noBackupFilesDir, "pending-avatar-$operation.tmp")
        scope.launch {
            var ready = true
            try {
                if (retry) withContext(Dispatchers.IO) { ready = temporary.isFile }
                else {
                    if (actionName == "upload") withContext(Dispatchers.IO) {
                        check(jpeg != null && jpeg.size in 1..1_048_576) { "头像图片不可用。" }
                        staging.outputStream().use { it.write(jpeg); it.fd.sync() }
                        temporary.parentFile.mkdirs()
                        check(staging.renameTo(temporary)) { "无法保存头像草稿。" }
                    }
                    writeDraft("avatar_change", json("operation" to operation, "action" to actionName))
                }
                check(ready) { "原头像草稿不可用，请重新选择照片。" }
                val value = withContext(Dispatchers.IO) {
                    if (actionName == "upload") requestedApi.post("/members/me/avatar", temporary)
                    else requestedApi.delete("/members/me/avatar", json("operation_id" to operation))
                }
                if (value.optInt("schema") == 0) throw IllegalStateException("服务器头像结果不可用。")
                if (token != requestedToken) return@launch
                clearDraft("avatar_change")
                finishOperation("avatar-change")
                val avatar = obj(value, "member").takeIf { it.optInt("schema") != 0 }?.let { obj(it, "avatar") }
                    ?.takeIf { it.optInt("schema") != 0 && it.optInt("avatar_schema") == 1 }?.let {
                        json("version" to it.optString("version"), "updated_at" to it.optString("updated_at"))
                    }
                state.optJSONArray("members")?.let { members ->
                    for (index in 0 until members.length()) {
                        val member = members.optJSONObject(index) ?: continue
                        if (member.optLong("id") == state.optLong("current_member_id")) {
                            if (avatar != null) member.put("avatar", avatar) else member.remove("avatar")
                            break
                        }
                    }
                }
                store.write("state", state.toString())
                refresh(quiet = true)
                done(true, "")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                val definite = definitive(error)
                if (definite) {
                    clearDraft("avatar_change")
                    finishOperation("avatar-change")
                    withContext(Dispatchers.IO) { temporary.delete(); staging.delete() }
                }
                if (token == requestedToken) failure(error)
                done(false, if (definite) "头像未更改：${error.message.orEmpty()}" else "服务暂时没有确认，请重试头像更改。")
            } finally {
                busy = false
            }
        }
    }

    fun upload(uri: Uri, caption: String, done: () -> Unit) = uploadBatch(listOf(uri to caption)) { _, ok, _ -> if (ok) done() }

    fun uploadForRecord(uri: Uri, done: (JSONObject?, String?) -> Unit) {
        if (busy) return done(null, "正在保存，请稍后重试。")
        val key = draftKey(uri.toString())
        val cached = runCatching {
            JSONObject(store.read("record_upload_results")).optJSONObject(key)?.optJSONObject("photo")
        }.getOrNull()
        if (cached != null) return done(cached, null)
        busy = true
        val requestedToken = token
        val fingerprint = "record-upload:$uri"
        val operation = operationFor(fingerprint)
        val requestedApi = api
        scope.launch {
            var uploadStarted = false
            var photo: JSONObject? = null
            var errorMessage: String? = null
            try {
                photo = withContext(Dispatchers.IO) {
                    val file = File(context.noBackupFilesDir, "pending-photo-$operation.jpg")
                    if (!file.isFile) {
                        val staging = File(context.noBackupFilesDir, "pending-photo-$operation.tmp")
                        checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                            staging.outputStream().use { input.copyTo(it) }
                        }
                        check(staging.renameTo(file))
                    }
                    uploadStarted = true
                    obj(requestedApi.upload(file, "", operation), "photo")
                }
                if (token == requestedToken) {
                    val results = runCatching { JSONObject(store.read("record_upload_results")) }
                        .getOrDefault(JSONObject())
                    results.put(key, json("photo" to photo, "operation" to operation))
                    store.write("record_upload_results", results.toString())
                    offline = false
                    refresh()
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) {
                    if (!uploadStarted || definitive(error)) {
                        finishOperation(fingerprint)
                        java.io.File(context.noBackupFilesDir, "pending-photo-$operation.jpg").delete()
                    }
                    errorMessage = error.message.orEmpty()
                    failure(error)
                }
            } finally {
                busy = false
                if (token != requestedToken && operation !in pendingOperations.values) {
                    listOf("jpg", "tmp").forEach {
                        java.io.File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
                    }
                }
            }
            if (token == requestedToken) done(photo, errorMessage)
        }
    }

    fun acknowledgeRecordUpload(uri: Uri) {
        val results = runCatching { JSONObject(store.read("record_upload_results")) }
            .getOrDefault(JSONObject())
        val key = draftKey(uri.toString())
        val operation = results.optJSONObject(key)?.text("operation").orEmpty()
        finishOperation("record-upload:$uri")
        if (operation.isNotBlank()) listOf("jpg", "tmp").forEach {
            java.io.File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
        }
        results.remove(key)
        store.write("record_upload_results", results.toString())
    }

    fun uploadBatch(images: List<Pair<Uri, String>>, progress: (Uri, Boolean, String) -> Unit) {
        if (busy) return
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                for ((uri, caption) in images) {
                    val fingerprint = "upload:$uri:$caption"
                    val operation = operationFor(fingerprint)
                    try {
                        withContext(Dispatchers.IO) {
                            val file = File(context.noBackupFilesDir, "pending-photo-$operation.jpg")
                            if (!file.isFile) {
                                val staging = File(context.noBackupFilesDir, "pending-photo-$operation.tmp")
                                checkNotNull(context.contentResolver.openInputStream(uri)).use { input ->
                                    staging.outputStream().use { input.copyTo(it) }
                                }
                                check(staging.renameTo(file))
                            }
                            requestedApi.upload(file, caption, operation)
                            file.delete()
                        }
                        if (token != requestedToken) break
                        finishOperation(fingerprint)
                        offline = false
                        progress(uri, true, "")
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        if (token != requestedToken) break
                        if (definitive(error)) finishOperation(fingerprint)
                        failure(error)
                        progress(uri, false, error.message.orEmpty())
                    }
                }
                if (token == requestedToken) refresh()
            } finally {
                busy = false
            }
        }
    }

    fun export(destination: Uri) = exportTo("/export", destination)

    fun exportArchive(spaceId: String, destination: Uri) {
        if (spaceId.toLongOrNull() == null) {
            message = "历史空间无效，请重新打开列表。"
            return
        }
        exportTo("/archives/$spaceId/export", destination)
    }

    private fun exportTo(path: String, destination: Uri) {
        if (busy) return
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                withContext(Dispatchers.IO) { requestedApi.exportFile(destination, path) }
                if (token == requestedToken) message = "已导出照片和记录到所选文件"
            } catch (error: Exception) {
                if (token == requestedToken) failure(error)
            } finally {
                busy = false
            }
        }
    }

    fun logout() {
        if (busy) return
        busy = true
        val requestedApi = api
        scope.launch {
            try {
                withContext(Dispatchers.IO) { requestedApi.post("/auth/logout") }
                clearSession(clearDrafts = true)
                message = ""
            } catch (error: Exception) {
                failure(error)
                message = "服务端退出未确认，可重试；${error.message.orEmpty()}"
            } finally {
                busy = false
            }
        }
    }

    fun localLogout() {
        clearSession(clearDrafts = true)
        message = "已清除本机登录；服务端会话未撤销，请在联网后管理账号。"
    }

    fun setReminders(enabled: Boolean) {
        reminderEnabled = enabled
        store.write("reminders", enabled.toString())
        if (enabled) ReminderScheduler.schedule(context, state) else ReminderScheduler.cancel(context)
    }
}
