/*
 * AppModel keeps the app's session as Compose-observable state: server, token, cached state JSON,
 * sync time, status flags, a user message and a queue of photos to upload. Its actions check and
 * set `busy`, then capture the current token and an `ApiClient` built from it before launching on
 * the given scope. HTTP work runs on `Dispatchers.IO` through the private top-level helpers. A
 * result is applied only if `token` still equals the captured one, so a logout or re-login during
 * a request discards late answers. Writing requests carry an operation id from
 * `pendingOperations`, which is persisted, so a retry after an unclear failure resends the same
 * id. Photo and avatar bytes are first saved under `noBackupFilesDir`, named by that id, so a
 * retry uploads identical bytes.
 */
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
import kotlin.jvm.internal.Ref

/**
 * The context serves SessionStore, content-resolver permission calls, `noBackupFilesDir` and
 * ReminderScheduler. The scope runs every action started with `launch` here.
 */
class AppModel(
    val context: Context,
    private val scope: CoroutineScope
) {
    private val store = SessionStore(context)
    /**
     * Taken from build config at construction; `init` compares it with the stored server to notice
     * a changed endpoint.
     */
    var server by mutableStateOf(ApiClient.validateServer(BuildConfig.API_BASE_URL))
        private set
    /**
     * A blank token means logged out, since `authenticated` only checks `isNotBlank`.
     */
    var token by mutableStateOf(store.read("token"))
        private set
    /**
     * The last `/state` answer, or the login answer's user and space; unreadable or missing data
     * gives an empty object, which makes `userId` blank.
     */
    var state by mutableStateOf(readState())
        private set
    var lastSync by mutableStateOf(store.read("synced_at"))
        private set
    /**
     * Starts true and turns false only after a request succeeds; `failure` sets it true for
     * non-HTTP errors and status 500 or above.
     */
    var offline by mutableStateOf(true)
        private set
    var loading by mutableStateOf(false)
        private set
    /**
     * Single-flight guard shared by the writing actions: while set, `mutate`, `authenticate`,
     * uploads, exports and logout return without acting. `refresh` uses `loading` instead, so it
     * can run during one of them.
     */
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
    /**
     * Persisted as the text "true" or "false"; any other stored value reads as off.
     */
    var reminderEnabled by mutableStateOf(store.read("reminders") == "true")
        private set
    /**
     * Content URI string to caption, persisted under "uploads"; `addUploads` keeps it at nine
     * entries or fewer.
     */
    var uploads by mutableStateOf(readUploads())
        private set
    /**
     * In memory only: the last progress text per URI from `uploadPending`.
     */
    var uploadStatus by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Keys look like "user:<userId>|<fingerprint>" and values are operation UUIDs; every change is
     * written back to the store at once.
     */
    private val pendingOperations = mutableMapOf<String, String>()
    /**
     * Volatile because the check handed to `writeCache` reads it while `refresh` writes the cache
     * on the IO dispatcher.
     */
    @Volatile
    private var stateRevision = 0L
    // A refresh asked for while one is loading (say, right after a save) runs once that one ends.
    private var refreshAgain = false

    init {
        // Keys stored without the "user:" prefix are scoped to the cached user: with userId "7",
        // key "POST:/x:{}" becomes "user:7|POST:/x:{}". `state` is already read here, because
        // property initializers run before this block.
        runCatching { JSONObject(store.read("operations")) }.getOrDefault(JSONObject()).let {
            for (key in it.keys()) {
                val scoped = if (key.startsWith("user:")) key else "user:${userId}|$key"
                pendingOperations[scoped] = it.getString(key)
            }
        }
        // Writes the migrated keys back so later launches find them already scoped.
        store.write("operations", JSONObject(pendingOperations.toMap()).toString())
        // Trailing slashes are ignored, so "host/" and "host" count as the same server. A blank
        // stored value (first run) still clears the session, but keeps drafts and shows no
        // message.
        val currentServer = store.read("server").trimEnd('/')
        if (currentServer != server.trimEnd('/')) {
            clearSession(clearDrafts = currentServer.isNotBlank())
            // Membership records belong to the old server, so they are reset along with the
            // session.
            store.write("memberships", "{}")
            if (currentServer.isNotBlank()) message = "应用连接已更新，请重新登录。"
        }
        // Seeds the membership record from the cached state so later refreshes can detect a space
        // change; the returned flag is ignored here.
        rememberMembership(obj(state, "user"), obj(state, "space"))
        store.write("server", server)
    }

    private fun readState() = runCatching { JSONObject(store.read("state")) }.getOrDefault(JSONObject())

    /**
     * Missing or unreadable data gives an empty queue rather than an error.
     */
    private fun readUploads(): Map<String, String> = runCatching {
        val value = JSONObject(store.read("uploads"))
        value.keys().asSequence().associateWith(value::getString)
    }.getOrDefault(emptyMap())

    fun addUploads(uris: List<Uri>) {
        val next = uploads.toMutableMap()
        // Skips URIs already queued and silently drops any beyond nine in total; new entries start
        // with an empty caption.
        uris.forEach { if (next.size < 9 && it.toString() !in next) next[it.toString()] = "" }
        uploads = next
        saveUploads()
    }

    fun caption(uri: String, caption: String) {
        // Adds the URI if absent, otherwise replaces its caption.
        uploads = uploads + (uri to caption)
        saveUploads()
    }

    fun removeUpload(uri: String) {
        uploads = uploads - uri
        // Wrapped in `runCatching` because the URI may hold no persisted grant to release.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        saveUploads()
    }

    private fun saveUploads() {
        store.write("uploads", JSONObject(uploads).toString())
    }

    fun uploadPending() {
        // Sends the whole queue in one batch; each success removes that item from the queue, and
        // the batch stops at the first failure.
        val pending = uploads.map { (uri, caption) -> Uri.parse(uri) to caption }
        uploadBatch(pending) { uri, done, status ->
            uploadStatus = uploadStatus + (uri.toString() to status)
            if (done) removeUpload(uri.toString())
        }
    }

    /**
     * Blank when the cached state has no user, which disables drafts and leaves operation keys
     * without an id.
     */
    val userId get() = obj(state, "user").identity()
    val authenticated get() = token.isNotBlank()

    /**
     * Drafts are namespaced by user, for example "7:avatar_change".
     */
    private fun draftKey(key: String) = "$userId:$key"

    /**
     * Returns null when logged out, when the user is unknown, or when the stored drafts are
     * missing or unreadable.
     */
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

    /**
     * Needs only a known user, not a token.
     */
    fun clearDraft(key: String) {
        if (userId.isBlank()) return
        val drafts = runCatching { JSONObject(store.read("drafts")) }.getOrDefault(JSONObject())
        drafts.remove(draftKey(key))
        store.write("drafts", drafts.toString())
    }

    /**
     * Built fresh on each read from the current server, token and membership version; callers take
     * it before launching so a request keeps the credentials it started with.
     */
    private val api get() = ApiClient(server, token, obj(state, "user").optLong("membership_version"))

    /**
     * `getOrPut` hands back the existing id for a fingerprint already pending, so repeating the
     * same request reuses its id until `finishOperation`. The store is rewritten even when nothing
     * changed.
     */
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

    /**
     * Matches the key `mutate` built only when `values` serializes to exactly the same text as the
     * body passed there.
     */
    fun hasPendingMutation(path: String, method: String, values: JSONObject) =
        pendingOperations.containsKey("user:$userId|$method:$path:$values")

    /**
     * A 4xx other than 401, 408 or 429 means resending the same operation will not help, so its id
     * can be dropped. For example 404 and 422 give true, while 429, 500 and network exceptions
     * give false.
     */
    private fun definitive(error: Exception) =
        error is ApiFailure && error.status in 400..499 && error.status !in listOf(401, 408, 429)

    /**
     * Prefix match, because a batch upload's fingerprint continues with the caption after the URI.
     */
    fun pendingUpload(uri: String) =
        pendingOperations.keys.any { it.startsWith("user:$userId|upload:$uri:") }

    /**
     * Keeps each user's last space id and membership version under "memberships". It returns true
     * only when a record already existed and `membershipChanged` reports a difference, so a first
     * sighting gives false. Blank identities store nothing and give false.
     */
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

    /**
     * Cancellation is ignored. Status 4xx marks the app online, while other errors mark it
     * offline. On 401 the whole session is cleared only if the stored token is the live one;
     * otherwise just the in-memory session is reset. A 401 message is shown even when `quiet`.
     */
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
        // The revision is bumped first so a refresh already in flight sees the change and drops
        // its result.
        stateRevision++
        uploads.keys.forEach {
            runCatching { context.contentResolver.releasePersistableUriPermission(Uri.parse(it), Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // Deleting the prepared photo and avatar files for each pending id comes before the ids
        // are forgotten, because afterwards nothing names those files. Without `clearDrafts`, the
        // ids and files stay so the same user can retry.
        if (clearDrafts) {
            pendingOperations.values.forEach { operation ->
                listOf("jpg", "tmp").forEach {
                    File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
                    File(context.noBackupFilesDir, "pending-avatar-$operation.$it").delete()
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

    /**
     * The route is appended to "/auth/" and sent without a token.
     */
    fun authenticate(route: String, values: JSONObject, done: () -> Unit = {}) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val cleanServer = server
                val result = withContext(Dispatchers.IO) {
                    authenticateSession(cleanServer, route, values)
                }
                // Drafts from the previous membership are wiped only when the owner's space
                // changed.
                val ownerChanged = rememberMembership(obj(result, "user"), obj(result, "space"))
                // Clearing happens before the new token is set, because clearing blanks the token
                // and bumps the revision.
                clearSession(clearDrafts = ownerChanged)
                server = cleanServer
                token = result.text("token")
                // A blank token throws into the catch below, which shows its message; the session
                // stays cleared.
                require(token.isNotBlank()) { "服务器没有返回登录凭证，请稍后重试。" }
                state = json("user" to obj(result, "user"), "space" to obj(result, "space"))
                store.write("server", server)
                store.write("token", token)
                done()
                // Login returns only user and space, so a full state load follows at once.
                refresh()
            } catch (error: Exception) {
                failure(error)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Coalesces calls: while one load runs, later calls only set `refreshAgain`, so exactly one
     * follow-up load runs after it.
     */
    fun refresh(quiet: Boolean = false) {
        if (!authenticated) return
        if (loading) { refreshAgain = true; return }
        loading = true
        refreshAgain = false
        // Taken before launching, so the request uses the credentials current when the refresh was
        // asked for.
        val requestedApi = api
        scope.launch {
            val requestedToken = token
            val requestedRevision = stateRevision
            var retry = false
            try {
                val value = withContext(Dispatchers.IO) { fetchState(requestedApi) }
                // The session changed: the answer is dropped, and the check in `finally` prevents
                // a follow-up.
                if (token != requestedToken) return@launch
                if (stateRevision != requestedRevision) {
                    // Local state changed while loading; load again once this run ends.
                    retry = true
                    return@launch
                }
                // The account now belongs to a different space, so all local session data is wiped
                // instead of applying this state.
                if (rememberMembership(obj(value, "user"), obj(value, "space"))) {
                    clearSession(clearDrafts = true)
                    message = "配对关系已更新，请用原账号重新登录。旧空间的待提交草稿已清除。"
                    return@launch
                }
                state = value; offline = false; lastSync = Instant.now().toString()
                val syncedAt = lastSync
                // The token and the revision captured at the start go along with the write, so the
                // store can compare them against the live values.
                withContext(Dispatchers.IO) { writeRefreshedCache(requestedToken, value, syncedAt, requestedRevision) }
                if (token == requestedToken && reminderEnabled) ReminderScheduler.schedule(context, state)
            } catch (error: Exception) {
                if (token == requestedToken) failure(error, quiet)
            } finally {
                loading = false
                // `finally` runs after every return above, so `loading` is always reset; a
                // follow-up runs only for the same token.
                if ((retry || refreshAgain) && token == requestedToken) refresh(quiet)
            }
        }
    }

    /**
     * The fingerprint is "invite:" plus the trimmed code, or just "invite:" when no code is given,
     * so repeating the same request reuses its operation id.
     */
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
                    requestInvite(requestedApi, JSONObject(values.toString()).put("operation_id", id))
                }, "invite")
                finishOperation(fingerprint); offline = false; done(result, ""); refresh()
            } catch (error: Exception) {
                // Cancellation is rethrown; `busy` is still reset in `finally`.
                if (error is CancellationException) throw error
                if (definitive(error)) finishOperation(fingerprint)
                if (token == requestedToken) failure(error)
                // Unlike `failure`, the callback runs even if the session changed meanwhile.
                done(null, error.message ?: "")
            } finally {
                busy = false
            }
        }
    }

    fun joinPairing(code: String, done: (Boolean, String) -> Unit) = changePairing("/auth/join-existing", code.trim(), done)

    fun unpair(done: (Boolean, String) -> Unit) = changePairing("/space/unpair", null, done)

    /**
     * Needs a space in the cached state. Its operation id is a fresh UUID on every call and is
     * never kept in `pendingOperations`.
     */
    private fun changePairing(path: String, inviteCode: String?, done: (Boolean, String) -> Unit) {
        if (busy || !authenticated || obj(state, "space").identity().isBlank()) return done(false, "")
        busy = true
        val requestedToken = token
        val requestedApi = api
        val space = obj(state, "space")
        // Space id and revision come from cached state; on a 409 the catch refreshes quietly so
        // the cached revision is renewed.
        val values = json(
            "space_id" to space.optLong("id"),
            "revision" to space.optInt("revision"),
            "confirm" to true,
            "operation_id" to UUID.randomUUID().toString()
        ).apply { if (inviteCode != null) put("invite_code", inviteCode) }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { requestPairing(requestedApi, path, values) }
                if (token == requestedToken) {
                    // Success ends the local session and drops drafts, so the user logs in again
                    // to see the new space.
                    clearSession(clearDrafts = true)
                    val message = if (inviteCode == null) "已解除配对，请用原账号重新登录。" else "已加入对方的小窝，请用原账号重新登录。"
                    this@AppModel.message = message
                    done(true, message)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) {
                    failure(error)
                    // After a 401, `failure` has already cleared the session, so `authenticated`
                    // is false and no refresh follows.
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

    /**
     * The fingerprint is the method, path and body text, and its operation id is persisted before
     * launching, so a crash mid-request still leaves the id for a retry.
     */
    fun mutate(path: String, method: String = "POST", body: JSONObject = JSONObject(), done: (JSONObject) -> Unit = {}) {
        if (busy) return
        busy = true
        val fingerprint = "$method:$path:$body"
        val id = operationFor(fingerprint)
        val requestedToken = token
        // Copies the body through its text so adding `operation_id` leaves both the caller's
        // object and the fingerprint unchanged.
        val request = JSONObject(body.toString()).put("operation_id", id)
        val requestedApi = api
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { mutateResult(method, requestedApi, path, id, request) }
                if (token == requestedToken) {
                    // The callback runs before the id is dropped and before the refresh.
                    done(result)
                    finishOperation(fingerprint)
                    offline = false
                    // Paths ending in "/read" keep whatever message is currently shown.
                    if (!path.endsWith("/read")) message = ""
                    refresh()
                }
            } catch (error: Exception) {
                if (token == requestedToken) {
                    if (definitive(error)) finishOperation(fingerprint)
                    failure(error)
                    // A 409 triggers a quiet refresh to pick up the current server state.
                    if (error is ApiFailure && error.status == 409) refresh(quiet = true)
                }
            } finally {
                busy = false
            }
        }
    }

    /**
     * Read-only, so it neither checks nor sets `busy`; the default failure text applies only when
     * the error has no message.
     */
    fun load(path: String, onFailure: (String) -> Unit = {}, done: (JSONObject) -> Unit) {
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                val value = withContext(Dispatchers.IO) { loadResult(requestedApi, path) }
                if (token == requestedToken) { offline = false; done(value) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == requestedToken) { failure(error); onFailure(error.message ?: "暂时没能读取，请重试。") }
            }
        }
    }

    fun websiteAction(path: String, values: JSONObject = JSONObject(), method: String = "POST", done: (JSONObject?, Exception?) -> Unit) {
        if (busy || !authenticated) return done(null, IllegalStateException("请等待当前操作完成后重试。"))
        // Runs before `busy` is set, so a bad path or method throws to the caller and leaves the
        // model unchanged.
        require(path.startsWith("/website/") && method in listOf("GET", "POST"))
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { websiteActionResult(requestedApi, path, method, values) }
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

    /**
     * Runs in the caller's coroutine; failures are quiet, and null covers both errors and a
     * session change.
     */
    suspend fun fetchGame(id: String): JSONObject? {
        val requestedToken = token
        val requestedApi = api
        return try {
            val value = withContext(Dispatchers.IO) { fetchGameResult(requestedApi, id) }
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

    /**
     * Only a 401 reaches `failure`; every other error just gives null.
     */
    suspend fun image(id: String, thumbnail: Boolean): ByteArray? {
        val requestedToken = token
        val requestedApi = api
        return try {
            val bytes = withContext(Dispatchers.IO) { imageResult(requestedApi, id, thumbnail) }
            if (token == requestedToken) bytes else null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == requestedToken && error is ApiFailure && error.status == 401) failure(error)
            null
        }
    }

    /**
     * The member id must parse as a number and the version must be non-blank, otherwise null is
     * returned before any request.
     */
    suspend fun avatar(memberId: String, version: String): ByteArray? {
        if (memberId.toLongOrNull() == null || version.isBlank() || !authenticated) return null
        val requestedToken = token
        val requestedApi = api
        return try {
            val bytes = withContext(Dispatchers.IO) { avatarResult(requestedApi, memberId, version) }
            if (token == requestedToken) bytes else null
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == requestedToken && error is ApiFailure && error.status == 401) failure(error)
            null
        }
    }

    /**
     * A pending change is marked by the "avatar_change" draft until the server's answer is
     * confirmed.
     */
    fun pendingAvatarChange() = readDraft("avatar_change") != null

    fun setAvatar(jpeg: ByteArray, done: (Boolean, String) -> Unit) = changeAvatar("upload", jpeg, retry = false, done)

    fun removeAvatar(done: (Boolean, String) -> Unit) = changeAvatar("remove", null, retry = false, done)

    /**
     * Passes an empty action because a retry uses the action stored in the draft.
     */
    fun retryAvatar(done: (Boolean, String) -> Unit) = changeAvatar("", null, retry = true, done)

    /**
     * A new change is refused while a draft exists, and a retry is refused without one. An upload
     * must be 1 to 1,048,576 bytes.
     */
    private fun changeAvatar(action: String, jpeg: ByteArray?, retry: Boolean, done: (Boolean, String) -> Unit) {
        if (busy || !authenticated || userId.isBlank()) return done(false, "正在处理，请稍后重试。")
        val draft = readDraft("avatar_change")
        if (draft != null && !retry) return done(false, "上次头像更改还未确认，请先重试。")
        if (retry && draft == null) return done(false, "没有待确认的头像更改。")
        if (!retry && action == "upload" && (jpeg == null || jpeg.isEmpty() || jpeg.size > 1_048_576)) return done(false, "头像未准备好，请重新选择照片。")
        busy = true
        val requestedToken = token
        val requestedApi = api
        // A retry reuses the draft's operation id; otherwise the id for "avatar-change" is used,
        // which is also the existing one if still pending.
        val operation = draft?.text("operation") ?: operationFor("avatar-change")
        val actionName = draft?.text("action") ?: action
        // The file names carry the operation id, so a retry finds the bytes its first attempt
        // prepared.
        val prepared = File(context.noBackupFilesDir, "pending-avatar-$operation.jpg")
        val temporary = File(context.noBackupFilesDir, "pending-avatar-$operation.tmp")
        scope.launch { changeAvatar(retry, actionName, requestedToken, operation, prepared, temporary, done, jpeg, requestedApi) }
    }

    /**
     * The callback fires only on success; progress texts are ignored.
     */
    fun upload(uri: Uri, caption: String, done: () -> Unit) = uploadBatch(listOf(uri to caption)) { _, ok, _ -> if (ok) done() }

    /**
     * A result cached for this user and URI is returned without a request until
     * `acknowledgeRecordUpload` removes it.
     */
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
            // Set by the callback just before the request, so the catch can tell a preparation
            // failure from one that may have reached the server.
            var uploadStarted = false
            var photo: JSONObject? = null
            var errorMessage: String? = null
            try {
                photo = withContext(Dispatchers.IO) {
                    obj(uploadForRecord(operation, uri, requestedApi) { uploadStarted = true }, "photo")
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
                    // If the request never started, or the server gave a definitive rejection, the
                    // id and prepared file are dropped; otherwise both stay so a retry resends the
                    // same bytes under the same id.
                    if (!uploadStarted || definitive(error)) {
                        finishOperation(fingerprint)
                        File(context.noBackupFilesDir, "pending-photo-$operation.jpg").delete()
                    }
                    errorMessage = error.message.orEmpty()
                    failure(error)
                }
            } finally {
                busy = false
                // After a session change the prepared files are deleted, unless a kept operation
                // id still refers to them.
                if (token != requestedToken && operation !in pendingOperations.values) {
                    listOf("jpg", "tmp").forEach {
                        File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
                    }
                }
            }
            // Runs after `finally`, so `busy` is already false when the caller hears back.
            if (token == requestedToken) done(photo, errorMessage)
        }
    }

    /**
     * Removes the cached result, the operation id and the prepared files, so the next call for
     * this URI uploads again.
     */
    fun acknowledgeRecordUpload(uri: Uri) {
        val results = runCatching { JSONObject(store.read("record_upload_results")) }
            .getOrDefault(JSONObject())
        val key = draftKey(uri.toString())
        val operation = results.optJSONObject(key)?.text("operation").orEmpty()
        finishOperation("record-upload:$uri")
        if (operation.isNotBlank()) listOf("jpg", "tmp").forEach {
            File(context.noBackupFilesDir, "pending-photo-$operation.$it").delete()
        }
        results.remove(key)
        store.write("record_upload_results", results.toString())
    }

    fun uploadBatch(images: List<Pair<Uri, String>>, progress: (Uri, Boolean, String) -> Unit) {
        if (busy) return
        busy = true
        val requestedToken = token
        val requestedApi = api
        scope.launch { uploadBatch(images, requestedToken, progress, requestedApi) }
    }

    fun export(destination: Uri) = exportTo("/export", destination)

    /**
     * The space id must parse as a number before it is put into the path.
     */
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
                withContext(Dispatchers.IO) { writeExport(destination, requestedApi, path) }
                if (token == requestedToken) message = "已导出照片和记录到所选文件"
            } catch (error: Exception) {
                if (token == requestedToken) failure(error)
            } finally {
                busy = false
            }
        }
    }

    /**
     * The local session is cleared only after the server confirms logout; on failure the session
     * stays and the message offers a retry.
     */
    fun logout() {
        if (busy) return
        busy = true
        val requestedApi = api
        scope.launch {
            try {
                withContext(Dispatchers.IO) { logoutResult(requestedApi) }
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

    /**
     * Clears only this device, without calling the server.
     */
    fun localLogout() {
        clearSession(clearDrafts = true)
        message = "已清除本机登录；服务端会话未撤销，请在联网后管理账号。"
    }

    /**
     * When turned on, reminders are scheduled from the state already cached; later refreshes
     * reschedule them.
     */
    fun setReminders(enabled: Boolean) {
        reminderEnabled = enabled
        store.write("reminders", enabled.toString())
        if (enabled) ReminderScheduler.schedule(context, state) else ReminderScheduler.cancel(context)
    }

    private fun writeRefreshedCache(expectedToken: String, fresh: JSONObject, synced: String, expectedStateRevision: Long) {
        store.writeCache(expectedToken, fresh.toString(), synced) { stateRevision == expectedStateRevision }
    }

    private suspend fun createInviteWork(
        customCode: String?,
        client: ApiClient,
        expectedToken: String,
        done: (JSONObject?, String?) -> Unit
    ) {
        try {
            val body = JSONObject().apply {
                customCode?.let { put("invite_code", it.trim()) }
            }
            val response = withContext(Dispatchers.IO) { requestInvite(client, body) }
            // Ignore the result if the session changed while the request was running
            if (token == expectedToken) {
                offline = false
                done(response, null)
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == expectedToken) {
                failure(error)
                done(null, error.message ?: "邀请码暂未生成，请重试。")
                if ((error as? ApiFailure)?.status == 409 && authenticated) refresh(true)
            }
        } finally {
            busy = false
        }
    }

    /**
     * Handles at most nine images, each under the fingerprint "upload:<uri>:<caption>" with its
     * own operation id. An existing prepared file is reused, so a retry sends the same bytes.
     * Bytes go to a .tmp file that is then renamed, so the .jpg name only ever holds complete
     * data.
     */
    private suspend fun uploadBatch(
        images: List<Pair<Uri, String>>,
        expectedToken: String,
        progress: (Uri, Boolean, String) -> Unit,
        client: ApiClient,
    ) {
        try {
            for ((uri, name) in images.take(9)) {
                if (token != expectedToken) break
                val operation = "upload:$uri:$name"
                val key = operationFor(operation)
                var requestSent = false
                try {
                    withContext(Dispatchers.IO) {
                        val file = File(context.noBackupFilesDir, "pending-photo-$key.jpg")
                        if (file.exists().not()) {
                            val bytes = PhotoPreparation.jpeg(context, uri)
                            val temporary = File(context.noBackupFilesDir, "pending-photo-$key.tmp")
                            temporary.writeBytes(bytes)
                            if (temporary.renameTo(file).not()) {
                                error("无法保存待上传副本。")
                            }
                        }
                        // Set just before the upload call; a failure before this point was only in
                        // preparation, so its id is dropped.
                        requestSent = true
                        client.upload(file.readBytes(), name, key)
                    }
                    if (token == expectedToken) {
                        progress(uri, true, "已上传")
                        finishOperation(operation)
                        File(context.noBackupFilesDir, "pending-photo-$key.jpg").delete()
                    }
                } catch (error: Exception) {
                    if (token == expectedToken) {
                        if (requestSent.not() || definitive(error)) {
                            finishOperation(operation)
                            File(context.noBackupFilesDir, "pending-photo-$key.jpg").delete()
                        }
                        progress(uri, false, error.message ?: "上传失败")
                        failure(error)
                    }
                    // The first failure stops the batch, and the remaining images are not tried.
                    break
                } finally {
                    // The session changed: drop the local copy unless another operation still needs it
                    if (token != expectedToken && pendingOperations.values.contains(key).not()) {
                        listOf("jpg", "tmp").forEach {
                            File(context.noBackupFilesDir, "pending-photo-$key.$it").delete()
                        }
                    }
                }
            }
            // One refresh after the loop, skipped if the session changed.
            if (token == expectedToken) refresh()
        } finally {
            busy = false
        }
    }

    /**
     * `commitUnknown` is set by `changeAvatarResult` just before sending, so the catch knows
     * whether the server might have applied the change. The local `message` is handed to `done`.
     */
    internal suspend fun changeAvatar(
        retry: Boolean,
        submissionAction: String,
        expectedToken: String,
        operation: String,
        prepared: File,
        temporary: File,
        done: (Boolean, String) -> Unit,
        jpeg: ByteArray?,
        client: ApiClient
    ) {
        val commitUnknown = Ref.BooleanRef()
        var success = false
        var message = ""

        fun cleanupSubmissionFiles() {
            val idle = token != expectedToken && !pendingOperations.values.contains(operation)
            if (idle) {
                prepared.delete()
                temporary.delete()
            }
        }

        // Runs from `finally` on every exit, including the early returns; the callback fires only
        // for the same session.
        fun finish() {
            cleanupSubmissionFiles()
            busy = false
            if (token == expectedToken) done(success, message)
        }

        try {
            // On the first attempt the bytes are written to the temporary file and moved into
            // place unless a prepared copy exists; the draft then records the operation and action
            // for a retry.
            if (!retry) {
                if (submissionAction == "upload") {
                    withContext(Dispatchers.IO) {
                        temporary.writeBytes(
                            jpeg ?: throw IllegalStateException("最终上传图片提交时已不存在。")
                        )
                        if (!prepared.exists()) check(temporary.renameTo(prepared)) {
                            "最终上传文件提交失败。"
                        }
                    }
                }
                if (token != expectedToken) return
                writeDraft(
                    "avatar_change",
                    json("operation" to operation, "action" to submissionAction)
                )
            }
            val result = withContext(Dispatchers.IO) {
                changeAvatarResult(submissionAction, prepared, commitUnknown, client, operation)
            }
            if (token != expectedToken) return
            // The answer must name the logged-in user; a mismatch goes to the catch.
            if (identity(result) != userId) {
                error("头像返回信息不匹配，请重试确认。")
            }
            // Bumping the revision makes a refresh already loading discard its older state and
            // load again.
            stateRevision += 1
            clearDraft("avatar_change")
            finishOperation("avatar-change")
            prepared.delete()
            temporary.delete()
            success = true
            offline = false
            message = if (submissionAction == "remove") "已恢复默认头像" else "头像已更换"
            // The state is read again after the change; if its avatar version differs from the
            // answer's, a different success text is shown.
            try {
                val current = withContext(Dispatchers.IO) {
                    fetchStateAfterAvatarChange(client)
                }
                if (token != expectedToken) return
                state = current
                lastSync = Instant.now().toString()
                store.writeCache(expectedToken, current.toString(), lastSync)
                if (obj(current, "user").text("avatar_version") !=
                    result.text("avatar_version")
                ) {
                    message = "已同步当前头像"
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (token == expectedToken) failure(error, true)
                message = "更改已确认，暂未读取到最新头像，请稍后刷新。"
            }
            this.message = message
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (token == expectedToken) {
                // Reads as (not sent and not a retry) or definitive. A first attempt that failed
                // before sending clears the draft, while a retry failing with 500 keeps it for
                // another try.
                if (!commitUnknown.element && !retry || definitive(error)) {
                    clearDraft("avatar_change")
                    finishOperation("avatar-change")
                    prepared.delete()
                    temporary.delete()
                }
                message = error.message ?: "头像更改未确认，请重试。"
                failure(error)
            }
        } finally {
            finish()
        }
    }
}

/** A member's name as the couple set it, by member id. */
fun memberName(model: AppModel, memberId: String): String =
    model.state.items("members").firstOrNull { it.identity() == memberId }?.text("display_name").orEmpty().ifBlank { "TA" }

/**
 * For every method except DELETE the body is sent as given.
 */
private fun mutateResult(
    method: String,
    client: ApiClient,
    path: String,
    operation: String,
    body: JSONObject
): JSONObject = if (method == "DELETE") {
    // DELETE carries no body, so the operation id goes into the query string
    client.request(path + (if (path.contains("?")) "&" else "?") + "operation_id=$operation", method)
} else client.request(path, method, body)

/**
 * Loads a GET resource at the given path.
 */
private fun loadResult(client: ApiClient, path: String): JSONObject = client.request(path)

private fun logoutResult(client: ApiClient): JSONObject =
    client.request("/auth/logout", "POST", JSONObject())

/**
 * Uses an empty token, since the session does not exist yet.
 */
internal suspend fun authenticateSession(
    validated: String,
    route: String,
    values: JSONObject,
): JSONObject = ApiClient(validated, "").request("/auth/$route", "POST", values)

internal suspend fun requestPairing(
    client: ApiClient,
    path: String,
    body: JSONObject
): JSONObject = client.request(path, "POST", body)

private suspend fun websiteActionResult(
    client: ApiClient,
    path: String,
    method: String,
    values: JSONObject,
): JSONObject {
    // GET is sent without a body; other methods send `values`.
    return client.request(path, method, if (method == "GET") null else values)
}

/**
 * `use` closes the output stream even when the download fails; a null stream becomes an exception
 * whose message is shown.
 */
private fun AppModel.writeExport(destination: Uri, client: ApiClient, path: String) {
    (context.contentResolver.openOutputStream(destination)
        ?: throw IllegalStateException("无法写入所选位置。")).use {
        client.downloadTo(path, it)
    }
}

/**
 * Picks the thumbnail or the full file endpoint of a media id.
 */
private fun imageResult(client: ApiClient, id: String, thumbnail: Boolean): ByteArray =
    client.download("/media/$id/" + if (thumbnail) "thumbnail" else "file")

/**
 * Both the id and the version are URI-encoded into the path and the query.
 */
internal suspend fun avatarResult(
    client: ApiClient,
    memberId: String,
    version: String,
): ByteArray = client.download(
    "/members/${Uri.encode(memberId)}/avatar?avatar_version=${Uri.encode(version)}",
)

private fun fetchState(client: ApiClient): JSONObject = client.request("/state")

private fun fetchGameResult(client: ApiClient, id: String): JSONObject =
    client.request("/games/$id")

internal suspend fun requestInvite(
    client: ApiClient,
    body: JSONObject
): JSONObject = client.request("/auth/invite", "POST", body)

/**
 * Marks `sent` just before the request, so any failure raised earlier counts as surely not
 * applied.
 */
private suspend fun changeAvatarResult(
    submissionAction: String,
    prepared: File,
    sent: Ref.BooleanRef,
    client: ApiClient,
    operation: String,
): JSONObject = when (submissionAction) {
    "upload" -> {
        // A retried upload needs the prepared copy from the first attempt; without it the change
        // cannot be resent.
        if (!prepared.isFile) {
            error("待确认的头像副本不可用，暂时无法重试。")
        }
        val jpeg = prepared.readBytes()
        sent.element = true
        client.uploadAvatar(jpeg, operation)
    }
    "remove" -> {
        sent.element = true
        client.request(
            "/me/avatar?operation_id=${operation}",
            "DELETE",
        )
    }
    else -> error("头像更改记录无效。")
}

private suspend fun fetchStateAfterAvatarChange(client: ApiClient): JSONObject =
    client.request("/state")

/**
 * Prepares and reuses the file exactly as the batch upload does, named by the operation id; the
 * callback fires just before the request.
 */
private suspend fun AppModel.uploadForRecord(
    operation: String,
    uri: Uri,
    client: ApiClient,
    onRequestSent: () -> Unit,
): JSONObject {
    val file = File(context.noBackupFilesDir, "pending-photo-$operation.jpg")
    if (file.exists().not()) {
        val bytes = PhotoPreparation.jpeg(context, uri)
        val temporary = File(context.noBackupFilesDir, "pending-photo-$operation.tmp")
        temporary.writeBytes(bytes)
        if (temporary.renameTo(file).not()) {
            error("无法保存待上传副本。")
        }
    }
    onRequestSent()
    return client.upload(file.readBytes(), "", operation)
}
