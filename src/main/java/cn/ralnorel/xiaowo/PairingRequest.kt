package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * POSTs body to the given path and returns the client's response.
 */
internal suspend fun requestPairing(
    client: ApiClient,
    path: String,
    body: JSONObject
): JSONObject = client.request(path, "POST", body)
