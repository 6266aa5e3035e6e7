package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * For DELETE the body is dropped, so "/x?a=1" becomes "/x?a=1&operation_id=op".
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
