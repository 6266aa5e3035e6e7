// Stand-in for the XiaoWo product's API server (the real one can't be had): the couple's website and its API.
package cn.ralnorel.xiaowo.standin

import java.security.MessageDigest
import java.time.LocalDate
import org.json.JSONObject

class Article(val number: Int, val spaceId: Long, val title: String, val description: String, val occurredOn: String, val publishedAt: String, val images: List<ByteArray>)

/** The one couple website this server plays: it shows a 32-hex binding code and its published articles. */
class Site {
    var code = randomHex(32)
    var boundSpace: Long? = null
    val articles = ArrayList<Article>()
    fun url(store: Store) = "${store.server.baseUrl}/site"
    fun forget(spaceId: Long) { if (boundSpace == spaceId) boundSpace = null }
}

private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

fun Store.sitePage(path: String): Reply {
    Regex("/site/articles/(\\d+)/images/(\\d+)").matchEntire(path)?.let { m ->
        val bytes = site.articles.firstOrNull { it.number == m.groupValues[1].toInt() }?.images?.getOrNull(m.groupValues[2].toInt())
            ?: throw Fail(404, "没有这张图片")
        return Reply(200, bytes, "image/jpeg")
    }
    val single = Regex("/site/articles/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toInt()
    if (path !in listOf("/site", "/site/", "/site/admin") && single == null) throw Fail(404, "没有这个页面")
    val shown = site.articles.filter { single == null || it.number == single }.sortedByDescending { it.number }
    val html = StringBuilder("<!doctype html><html lang=\"zh\"><head><meta charset=\"utf-8\"><title>我们的小窝 · 网站</title></head><body>")
    html.append("<h1>我们的小窝</h1>")
    if (single == null) {
        html.append("<section id=\"binding\"><h2>连接小窝</h2><p>在应用的「设置 → 选择要放进网站的照片」里输入这个绑定码：</p>")
        html.append("<p><code id=\"binding-code\">${site.code}</code></p>")
        html.append("<p>${site.boundSpace?.let { "已连接小窝 #$it" } ?: "还没有连接小窝"}</p></section>")
    }
    html.append("<section id=\"articles\"><h2>照片回忆（${shown.size}）</h2>")
    shown.forEach { a ->
        html.append("<article id=\"article-${a.number}\"><h3><a href=\"/site/articles/${a.number}\">${esc(a.title)}</a></h3><p>${esc(a.occurredOn)}</p>")
        html.append("<p>${esc(a.description).replace("\n", "<br>")}</p>")
        a.images.indices.forEach { html.append("<img src=\"/site/articles/${a.number}/images/$it\" width=\"240\" alt=\"\">") }
        html.append("</article>")
    }
    html.append("</section></body></html>")
    return Reply(200, html.toString().toByteArray(), "text/html; charset=utf-8")
}

private fun Store.snapshot(space: Space, memoryId: String = "", message: String = ""): JSONObject {
    val bound = site.boundSpace == space.id
    return jo(
        "enabled" to true, "bound" to bound, "binding_pending" to false,
        "site_url" to site.url(this), "admin_url" to "${site.url(this)}/admin", "message" to message,
        "publications" to space.publications.values.filter { memoryId.isEmpty() || it.text("memory_id") == memoryId }.reversed().map { view(space, it) },
    )
}

/** A stored publication, with source_changed worked out against the memory as it is now. */
private fun view(space: Space, publication: JSONObject): JSONObject {
    val memory = space.memories[publication.optLong("memory_id")]
    return publication.copy().put("source_changed", memory == null || memory.optInt("revision") != publication.optInt("source_revision"))
}

fun Store.website(call: Call): JSONObject = snapshot(call.me.space, call.str("memory_id"))

fun Store.bind(call: Call): JSONObject {
    val code = call.str("code").trim()
    if (!Regex("[0-9a-fA-F]{32}").matches(code)) throw Fail(400, "绑定码应为 32 位十六进制字符")
    if (!code.equals(site.code, ignoreCase = true)) throw Fail(400, "绑定码不正确，请从网站管理页重新复制")
    site.boundSpace = call.me.space.id
    site.code = randomHex(32)
    return snapshot(call.me.space, message = "已连接网站")
}

fun Store.unbind(call: Call): JSONObject {
    val space = call.me.space
    site.forget(space.id)
    space.publications.values.filter { it.text("status") == "pending" }.forEach { it.put("status", "cancelled").put("message", "网站已断开，这次发布已取消") }
    return snapshot(space, message = "已断开网站")
}

/** Checks a publication body against the memory and its photos; returns the normalized preview. */
private fun Store.checked(call: Call, space: Space): JSONObject {
    val memory = space.memories[call.str("memory_id").toLongOrNull() ?: throw Fail(400, "缺少 memory_id")] ?: throw Fail(404, "找不到这条记录")
    if (memory.optLong("created_by") != call.me.id && !space.personalCopy) throw Fail(403, "只能发布自己写的记录")
    if (call.str("source_revision").toIntOrNull() != memory.optInt("revision")) throw Fail(409, "记录已更新，请重新整理")
    val title = call.str("title").trim()
    val description = call.str("description").trim()
    if (title.isEmpty() || title.codePointCount(0, title.length) > 80) throw Fail(400, "标题需 1–80 个字")
    if (description.codePointCount(0, description.length) > 1500) throw Fail(400, "正文最多 1500 个字")
    val date = call.str("occurred_on").trim()
    runCatching { LocalDate.parse(date) }.getOrElse { throw Fail(400, "日期需为 YYYY-MM-DD") }
    val ids = call.args.longs("media_ids").distinct()
    if (ids.size !in 1..9) throw Fail(400, "请选择 1–9 张照片")
    val allowed = memory.longs("media_ids")
    ids.forEach { if (it !in allowed || space.media[it]?.isNull("deleted_at") != true) throw Fail(400, "照片 $it 不属于这条记录或已删除") }
    val body = jo("memory_id" to memory.optLong("id"), "source_revision" to memory.optInt("revision"), "title" to title,
        "description" to description, "occurred_on" to date, "media_ids" to ids)
    val digest = MessageDigest.getInstance("SHA-256").digest("${space.id}|$body".toByteArray()).joinToString("") { "%02x".format(it) }
    return body.put("preview_fingerprint", digest)
}

fun Store.preview(call: Call): JSONObject = checked(call, call.me.space)

fun Store.publish(call: Call): JSONObject {
    val space = call.me.space
    if (!call.args.optBoolean("confirm_public")) throw Fail(400, "需要确认公开发布（confirm_public）")
    val operation = call.str("operation_id").ifBlank { throw Fail(400, "缺少 operation_id") }
    space.publications[operation]?.let { return view(space, it) }
    val body = checked(call, space)
    if (body.text("preview_fingerprint") != call.str("preview_fingerprint")) throw Fail(400, "内容和预览不一致，请重新预览")
    val publication = body.put("operation_id", operation).put("status", "pending").put("created_at", now()).put("published_at", "")
        .put("article_url", "").put("website_changed", false).put("message", "")
    space.publications[operation] = publication
    deliver(space, publication)
    return view(space, publication)
}

/** Puts a pending publication on the site while this space is bound; otherwise it stays pending. */
private fun Store.deliver(space: Space, publication: JSONObject) {
    if (publication.text("status") != "pending") return
    if (site.boundSpace != space.id) {
        publication.put("message", "网站还没有连接，连接后可以重试")
        return
    }
    val article = Article(site.articles.size + 1, space.id, publication.text("title"), publication.text("description"), publication.text("occurred_on"), now(),
        publication.longs("media_ids").mapNotNull { space.photos[it] })
    site.articles += article
    publication.put("status", "published").put("published_at", article.publishedAt).put("message", "")
        .put("article_url", "${site.url(this)}/articles/${article.number}").put("article_number", article.number)
}

fun Store.publication(call: Call): JSONObject {
    val space = call.me.space
    return view(space, space.publications[call.groups[0]] ?: throw Fail(404, "网站没有收到这次发布"))
}

fun Store.retryPublication(call: Call): JSONObject {
    val space = call.me.space
    val publication = space.publications[call.groups[0]] ?: throw Fail(404, "网站没有收到这次发布")
    deliver(space, publication)
    return view(space, publication)
}
