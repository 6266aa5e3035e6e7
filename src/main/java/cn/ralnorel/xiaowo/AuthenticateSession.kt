package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * Posts values to /auth/<route>; route is inserted into the path without encoding.
 */
internal suspend fun authenticateSession(
    validated: String,
    route: String,
    values: JSONObject,
): JSONObject = ApiClient(validated, "").request("/auth/$route", "POST", values)
