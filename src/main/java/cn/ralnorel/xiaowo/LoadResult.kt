package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * Uses request's default method and body for the caller's path.
 */
private fun loadResult(client: ApiClient, path: String): JSONObject = client.request(path)
