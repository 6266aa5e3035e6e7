package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * The id goes into the path unescaped, so it must be path-safe.
 */
private fun fetchGameResult(client: ApiClient, id: String): JSONObject =
    client.request("/games/$id")
