package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * Reads /state using request's default method and body.
 */
private fun refreshFresh(client: ApiClient): JSONObject = client.request("/state")
