/*
 * Sends calls to the server's /api/v1 endpoints over HttpURLConnection and returns parsed JSON or
 * raw bytes. Each public call builds its connection with connection(), writes any body, then goes
 * through bytes(), which turns any status outside 200..299 into an ApiFailure. IOExceptions are
 * rewrapped by networkFailure, and the connection is disconnected in finally. Image uploads build
 * the whole multipart body in memory before streaming it. validateServer checks an address before
 * it is used; the constructor does no check.
 */
package cn.ralnorel.xiaowo

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/**
 * A blank token sends neither the Authorization header nor the membership-version header.
 */
class ApiClient(private val server: String, private val token: String, private val membershipVersion: Long = 0) {

    private fun connection(path: String, method: String): HttpURLConnection {
        val connection = URL(server + "/api/v1" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 12_000
        connection.readTimeout = 25_000
        // Redirects are not followed, so a 302 reaches bytes() and fails through its else branch.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        if (token.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("X-Membership-Version", membershipVersion.toString())
        }
        return connection
    }

    private fun bytes(connection: HttpURLConnection): ByteArray {
        // Reading responseCode is what sends the request and waits for the status.
        val status = connection.responseCode
        if (status !in 200..299) {
            val errorText = connection.errorStream?.bufferedReader()?.use { it.readText() }
            // A missing or non-JSON error body, or one without "detail", gives an empty detail
            // instead of throwing.
            val detail = runCatching { JSONObject(errorText ?: "").opt("detail")?.toString() ?: "" }.getOrDefault("")
            val message = when (status) {
                // connection.url.path includes the /api/v1 prefix, so only a tokenless call to the
                // login path gets the first message.
                401 -> if (token.isBlank() && connection.url.path == "/api/v1/auth/login") "账号或密码不正确，请检查后重试。" else "登录已失效，请重新登录（HTTP 401）。"
                409 -> "内容已变化或操作冲突（HTTP 409）。输入已保留，请刷新后重试。${detail.take(200)}"
                426 -> "配对功能需要新版应用，请更新后再操作（HTTP 426）。"
                else -> "请求失败（HTTP $status）：${detail.ifBlank { "请检查服务状态" }.take(300)}"
            }
            throw ApiFailure(status, message)
        }
        // The success body is read fully into memory.
        return connection.inputStream.use { it.readBytes() }
    }

    fun request(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = connection(path, method)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val response = String(bytes(connection))
            // A blank body, such as an empty 2xx reply, becomes an empty object; non-JSON text
            // throws JSONException, which the IOException catch does not wrap.
            return if (response.isBlank()) JSONObject() else JSONObject(response)
        } catch (failure: IOException) {
            // ApiFailure is not an IOException, so HTTP errors pass through with their own
            // message.
            throw networkFailure(failure)
        } finally {
            connection.disconnect()
        }
    }

    fun download(path: String): ByteArray {
        val connection = connection(path, "GET")
        try {
            return bytes(connection)
        } catch (failure: IOException) {
            throw networkFailure(failure)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The output stream is not closed here; the caller owns it.
     */
    fun downloadTo(path: String, output: OutputStream) {
        val connection = connection(path, "GET")
        try {
            val status = connection.responseCode
            // bytes() is called only to throw the ApiFailure for a failed status.
            if (status !in 200..299) bytes(connection)
            connection.inputStream.use { input -> input.copyTo(output, 64 * 1024) }
        } catch (failure: IOException) {
            throw networkFailure(failure)
        } finally {
            connection.disconnect()
        }
    }

    fun upload(image: ByteArray, caption: String, operation: String): JSONObject =
        multipartImage("/media", image, operation, caption)

    fun uploadAvatar(image: ByteArray, operation: String): JSONObject {
        // The 1 MiB (1,048,576 bytes) avatar limit is checked before the general 20 MiB one;
        // require failures are IllegalArgumentException and are not wrapped.
        require(image.size <= 1024 * 1024) { "头像过大，请重新选择照片。" }
        return multipartImage("/me/avatar", image, operation)
    }

    private fun multipartImage(path: String, image: ByteArray, operation: String, caption: String? = null): JSONObject {
        require(image.size <= 20 * 1024 * 1024) { "单张照片不得超过 20 MB。" }
        // The boundary is "Xiaowo" plus 32 hex digits from a random UUID, which makes a clash with
        // the image bytes unlikely.
        val boundary = "Xiaowo" + UUID.randomUUID().toString().replace("-", "")
        val body = ByteArrayOutputStream()
        fun line(text: String) = body.write("$text\r\n".toByteArray())
        // upload always passes a caption and uploadAvatar never does, so only media uploads carry
        // this part.
        if (caption != null) {
            line("--$boundary"); line("Content-Disposition: form-data; name=\"caption\""); line(""); line(caption)
        }
        line("--$boundary"); line("Content-Disposition: form-data; name=\"operation_id\""); line(""); line(operation)
        // The file part is always labelled photo.jpg and image/jpeg, whatever bytes are passed.
        line("--$boundary"); line("Content-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\""); line("Content-Type: image/jpeg"); line("")
        body.write(image); line(""); line("--$boundary--")
        val connection = connection(path, "POST")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The body was built in memory beforehand, so its exact size can be sent as a fixed
            // length.
            connection.setFixedLengthStreamingMode(body.size())
            connection.outputStream.use { body.writeTo(it) }
            // Unlike request, a blank reply is not turned into an empty object and fails in the
            // JSONObject constructor.
            return JSONObject(String(bytes(connection)))
        } catch (failure: IOException) {
            throw networkFailure(failure)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun validateServer(value: String, debug: Boolean = BuildConfig.DEBUG): String {
            val normalized = value.trim().trimEnd('/')
            val uri = try { URI(normalized) } catch (_: Exception) {
                throw IllegalArgumentException("请输入完整服务地址，例如 https://app.example.com")
            }
            // Debug builds also take plain HTTP to this machine (the local stand-in server).
            val local = debug && uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1")
            // A port is allowed, but user info, query, fragment or any path beyond "/" is
            // rejected.
            require((uri.scheme == "https" || local) && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")) {
                "服务地址须为 HTTPS 域名，不含账号、路径或参数；调试包允许本机 HTTP。"
            }
            // The normalized string is returned, ready to prefix "/api/v1" in connection().
            return normalized
        }
    }
}
