package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * POSTs body to the fixed /auth/invite path and returns the client's response.
 */
internal suspend fun requestInvite(
    client: ApiClient,
    body: JSONObject
): JSONObject = client.request("/auth/invite", "POST", body)
