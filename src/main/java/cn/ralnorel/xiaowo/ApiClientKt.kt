/*
 * Turns low-level network errors into IOExceptions with user-facing messages and gives lenient
 * readers for org.json objects. The readers return an empty string, object or list instead of
 * throwing when a key is missing, null or of another type. The @JvmName functions just delegate to
 * the extensions.
 */
@file:JvmName("ApiClientKt")

package cn.ralnorel.xiaowo

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

import org.json.JSONArray
import org.json.JSONObject

/**
 * The original exception is kept as the cause, and any other IOException gets the generic message.
 */
internal fun networkFailure(error: IOException): IOException = IOException(
    when (error) {
        is SocketTimeoutException -> "连接超时，请稍后重试。"
        is UnknownHostException -> "暂时无法连接服务器，请检查网络后重试。"
        is SSLException -> "安全连接暂时失败，请检查网络和手机时间后重试。"
        else -> "暂时没有连接到服务器，请检查网络后重试。"
    }, error)

fun json(vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().apply {
        // A null value is stored as JSONObject.NULL so the key is still present with a JSON null.
        values.forEach { (key, raw) -> put(key, raw ?: JSONObject.NULL) }
    }

fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

fun JSONObject.obj(key: String): JSONObject = optJSONObject(key) ?: JSONObject()

fun JSONObject.items(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()

fun JSONArray.objects(): List<JSONObject> =
    buildList {
        // Elements that are not objects are skipped, so ["a", {}] gives one item.
        for (index in 0 until length()) optJSONObject(index)?.let(::add)
    }

fun JSONObject.identity() = text("id")

/**
 * A missing key reads as "", so it matches an empty id.
 */
fun JSONObject.sameId(key: String, id: String) = text(key) == id

// Plain forms of the helpers above, for the call sites that pass the object first (JVM names
// apart from the extensions, which compile to the same signatures).
@JvmName("textOf")
fun text(value: JSONObject, key: String, fallback: String = ""): String = value.text(key, fallback)

@JvmName("objOf")
fun obj(value: JSONObject, key: String): JSONObject = value.obj(key)

@JvmName("itemsOf")
fun items(value: JSONObject, key: String): List<JSONObject> = value.items(key)

@JvmName("identityOf")
fun identity(value: JSONObject) = value.identity()

@JvmName("sameIdOf")
fun sameId(value: JSONObject, key: String, id: String) = value.sameId(key, id)
