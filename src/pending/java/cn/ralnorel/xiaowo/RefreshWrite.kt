package cn.ralnorel.xiaowo

import org.json.JSONObject

private fun AppModel.refreshWrite(expectedToken: String, fresh: JSONObject, synced: String, expectedStateRevision: Long) {
    // The lambda compares stateRevision with expectedStateRevision when the store calls it.
    store.writeCache(expectedToken, fresh.toString(), synced) { stateRevision == expectedStateRevision }
}
