package cn.ralnorel.xiaowo

import org.json.JSONObject

/**
 * Re-reads /state, using request's default method and no body.
 */
private suspend fun changeAvatarFresh(client: ApiClient): JSONObject =
    client.request("/state")
