package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * Logout is a POST whose body is an empty JSON object.
 */
private fun logoutResult(client: ApiClient): JSONObject =
    client.request("/auth/logout", "POST", JSONObject())
