package cn.ralnorel.xiaowo

import org.json.JSONObject

private suspend fun websiteActionResult(
    client: ApiClient,
    path: String,
    method: String,
    values: JSONObject,
): JSONObject {
    // GET requests send no body; values are ignored for them.
    return client.request(path, method, if (method == "GET") null else values)
}
