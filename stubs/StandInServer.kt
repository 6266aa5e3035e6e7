// Stand-in for the XiaoWo product's API server (the real one can't be had): HTTP, routing, multipart and auth.
package cn.ralnorel.xiaowo.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Clock
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** An error answered as {"detail": ...} with [status]. */
class Fail(val status: Int, val detail: String) : RuntimeException(detail)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

/** One parsed request: path groups, the merged query + JSON body + multipart text parts, and uploaded files. */
class Call(val method: String, val groups: List<String>, val args: JSONObject, val files: Map<String, ByteArray>, val user: User?, val token: String) {
    val me: User get() = user ?: throw Fail(401, "请先登录")
    fun id(index: Int = 0): Long = groups[index].toLongOrNull() ?: throw Fail(404, "找不到这条内容")
    fun str(key: String): String = if (args.isNull(key)) "" else args.optString(key, "")
    fun has(key: String): Boolean = args.has(key)
}

private class Route(val method: String, val regex: Regex, val open: Boolean, val handler: Store.(Call) -> Any?)

private val SECURE = SecureRandom()
private val BEIJING: Clock = Clock.system(ZoneId.of("Asia/Shanghai"))
private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"
fun randomCode(length: Int) = String(CharArray(length) { ALPHABET[SECURE.nextInt(ALPHABET.length)] })
fun randomHex(length: Int) = String(CharArray(length) { "0123456789abcdef"[SECURE.nextInt(16)] })

class StandInServer(val port: Int = 8765, val bootstrapCode: String = randomCode(10)) {
    /** The clock every date and time comes from; tests may swap it (e.g. to age the recycle bin). */
    @Volatile var clock: Clock = BEIJING
    private val lock = Any()
    internal var store = Store(this)
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    val baseUrl get() = "http://127.0.0.1:$port"

    fun start() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64)
        val executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server; pool = executor
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); http = null; pool = null
    }

    /** Drops every account, space and record and sets the clock back; the bootstrap code stays. */
    fun reset() = synchronized(lock) { store = Store(this); clock = BEIJING }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (fail: Fail) {
            error(fail.status, fail.detail)
        } catch (e: Exception) {
            error(500, "服务内部错误：${e.javaClass.simpleName} ${e.message.orEmpty()}")
        }
        try {
            exchange.responseHeaders.set("Content-Type", reply.type)
            if (reply.status == 204 || exchange.requestMethod == "HEAD") exchange.sendResponseHeaders(reply.status, -1)
            else {
                exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
                exchange.responseBody.use { it.write(reply.body) }
            }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val uri = exchange.requestURI
        val rawPath = uri.rawPath ?: "/"
        val body = exchange.requestBody.use { it.readBytes() }
        if (rawPath == "/site" || rawPath.startsWith("/site/")) return synchronized(lock) { store.sitePage(rawPath) }
        if (!rawPath.startsWith("/api/v1/")) throw Fail(404, "没有这个地址")
        val path = rawPath.removePrefix("/api/v1")
        val method = exchange.requestMethod.uppercase()
        val args = JSONObject()
        val files = HashMap<String, ByteArray>()
        uri.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val (key, value) = it.split("=", limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } }
            args.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"))
        }
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        when {
            type.startsWith("multipart/", true) -> {
                val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1) ?: throw Fail(400, "multipart 缺少 boundary")
                for ((name, isFile, data) in multipart(body, boundary)) {
                    if (isFile) files[name] = data else args.put(name, String(data, Charsets.UTF_8))
                }
            }
            type.startsWith("image/", true) || type.startsWith("application/octet-stream", true) -> if (body.isNotEmpty()) files["file"] = body
            body.isNotEmpty() && String(body, Charsets.UTF_8).isNotBlank() -> {
                val json = try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: Exception) { throw Fail(400, "请求体不是 JSON 对象") }
                json.keys().forEach { args.put(it, json.get(it)) }
            }
        }
        val match = find(method, path)
            ?: throw Fail(if (ROUTES.any { it.regex.matches(path) }) 405 else 404, "没有这个接口：$method $path")
        val (route, groups) = match
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val membership = exchange.requestHeaders.getFirst("X-Membership-Version")
        return synchronized(lock) {
            val s = store
            val user = if (route.open) null else s.authenticate(token)
            if (user != null && method != "GET" && membership?.toLongOrNull()?.let { it != user.membershipVersion } == true) {
                throw Fail(409, "配对关系已经变化，请刷新后重试")
            }
            val call = Call(method, groups, args, files, user, token)
            s.idempotent(user, call.str("operation_id")) { toReply(route.handler(s, call)) }
        }
    }

    private fun find(method: String, path: String): Pair<Route, List<String>>? = ROUTES.firstNotNullOfOrNull { route ->
        if (route.method != method) null else route.regex.matchEntire(path)?.let { route to it.groupValues.drop(1) }
    }

    private fun toReply(result: Any?): Reply = when (result) {
        is Reply -> result
        is JSONObject -> Reply(200, result.toString().toByteArray())
        else -> Reply(200, "{}".toByteArray())
    }

    private fun error(status: Int, detail: String) = Reply(status, JSONObject().put("detail", detail).toString().toByteArray())

    companion object {
        private fun r(spec: String, open: Boolean = false, handler: Store.(Call) -> Any?): Route {
            val (method, pattern) = spec.split(" ", limit = 2)
            return Route(method, Regex(pattern.replace("*", "([^/]+)")), open, handler)
        }

        private val ROUTES: List<Route> = listOf(
            r("POST /auth/login", true) { login(it) },
            r("POST /auth/bootstrap", true) { bootstrap(it) },
            r("POST /auth/join", true) { join(it) },
            r("POST /auth/logout") { logout(it) },
            r("POST /auth/invites") { createInvite(it, it.str("code")) },
            r("POST /auth/invite") { createInvite(it, it.str("invite_code").ifEmpty { it.str("code") }) },
            r("GET /auth/invites") { currentInvite(it) },
            r("GET /auth/invite") { currentInvite(it) },
            r("POST /auth/join-existing") { joinExisting(it) },
            r("POST /space/unpair") { unpair(it) },
            r("PATCH /auth/me") { updateMe(it) },
            r("PATCH /space") { updateSpace(it) },
            r("GET /me") { snapshot(it.me) },
            r("GET /state") { snapshot(it.me) },
            r("POST /me/avatar") { setAvatar(it) },
            r("POST /members/me/avatar") { setAvatar(it) },
            r("DELETE /me/avatar") { removeAvatar(it) },
            r("DELETE /members/me/avatar") { removeAvatar(it) },
            r("GET /members/*/avatar/*") { avatarBytes(it, it.groups[1]) },
            r("GET /members/*/avatar") { avatarBytes(it, it.str("avatar_version")) },
            r("GET /export") { export(it.me.space) },
            r("GET /archives") { archives(it) },
            r("GET /archives/*/export") { archiveExport(it) },
            r("POST /tasks") { createTask(it) },
            r("PATCH /tasks/*") { updateTask(it) },
            r("DELETE /tasks/*") { deleteTask(it) },
            r("POST /tasks/*/record") { recordTask(it) },
            r("POST /tasks/*/transition") { transitionTask(it) },
            r("POST /memories") { createMemory(it) },
            r("PATCH /memories/*") { updateMemory(it) },
            r("DELETE /memories/*") { deleteMemory(it) },
            r("POST /memories/*/read") { readMemory(it) },
            r("POST /media") { uploadMedia(it) },
            r("PATCH /media/*") { updateMedia(it) },
            r("DELETE /media/*") { deleteMedia(it) },
            r("POST /media/*/restore") { restoreMedia(it) },
            r("GET /media/*/(thumbnail|file|full)") { photoBytes(it) },
            r("GET /frontal/photos/*/(thumbnail|full|file)") { photoBytes(it) },
            r("POST /albums") { createAlbum(it) },
            r("PATCH /albums/*") { updateAlbum(it) },
            r("DELETE /albums/*") { deleteAlbum(it) },
            r("POST /anniversaries") { createAnniversary(it) },
            r("PATCH /anniversaries/*") { updateAnniversary(it) },
            r("DELETE /anniversaries/*") { deleteAnniversary(it) },
            r("GET /pet/dialogue") { dialogue(it) },
            r("POST /pet/feed") { feed(it) },
            r("POST /pet/care") { care(it) },
            r("POST /pet/facilities/*/use") { useFacility(it) },
            r("GET /pet/shop") { shop(it) },
            r("POST /pet/shop/buy") { buy(it) },
            r("POST /pet/equip") { equip(it) },
            r("PATCH /pet") { renamePet(it) },
            r("GET /questions") { questions(it) },
            r("POST /questions") { askQuestion(it) },
            r("POST /questions/*/answer") { answerQuestion(it) },
            r("GET /website/games") { games(it) },
            r("POST /website/games") { newGame(it) },
            r("GET /website/games/by-id/*") { game(it) },
            r("GET /games/*") { game(it) },
            r("POST /website/games/by-id/*/answer") { answerGame(it) },
            r("POST /games/*/answer") { answerGame(it) },
            r("GET /website") { website(it) },
            r("POST /website/bind") { bind(it) },
            r("POST /website/unbind") { unbind(it) },
            r("POST /website/publications/preview") { preview(it) },
            r("POST /website/publications") { publish(it) },
            r("GET /website/publications/*") { publication(it) },
            r("POST /website/publications/*/retry") { retryPublication(it) },
        )

        /** Splits a multipart body into (name, is-a-file, bytes) parts. */
        fun multipart(body: ByteArray, boundary: String): List<Triple<String, Boolean, ByteArray>> {
            val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
            val parts = ArrayList<Triple<String, Boolean, ByteArray>>()
            var at = indexOf(body, delimiter, 0)
            while (at >= 0) {
                var start = at + delimiter.size
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                if (start + 1 < body.size && body[start] == '\r'.code.toByte()) start += 2
                val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start).takeIf { it >= 0 } ?: break
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                val next = indexOf(body, "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1), headerEnd + 4).takeIf { it >= 0 } ?: break
                val name = Regex(";\\s*name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
                parts += Triple(name, headers.contains("filename=", true), body.copyOfRange(headerEnd + 4, next))
                at = next + 2
            }
            return parts
        }

        private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - target.size) {
                for (j in target.indices) if (data[i + j] != target[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** Starts the stand-in on 127.0.0.1 (port from args[0], default 8765) and prints its address and bootstrap code. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val server = args.getOrNull(1)?.let { StandInServer(port, it) } ?: StandInServer(port)
    server.start()
    println("XiaoWo stand-in API server: ${server.baseUrl}/api/v1 · site ${server.baseUrl}/site · bootstrap code: ${server.bootstrapCode}")
    Thread.currentThread().join()
}

// Small JSON helpers. Only the org.json API that Android also has is used.
fun jo(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, wrap(v)) } }

fun wrap(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Collection<*> -> JSONArray().apply { value.forEach { put(wrap(it)) } }
    is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), wrap(v)) } }
    else -> value
}

fun JSONObject.copy(): JSONObject = JSONObject(toString())

fun JSONObject.longs(key: String): MutableList<Long> {
    val array = optJSONArray(key) ?: return mutableListOf()
    return (0 until array.length()).mapNotNull { array.optString(it).toLongOrNull() }.toMutableList()
}

fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key, "")
