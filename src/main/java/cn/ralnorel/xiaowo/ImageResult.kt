package cn.ralnorel.xiaowo

/**
 * For id "a", thumbnail gives "/media/a/thumbnail", otherwise "/media/a/file".
 */
private fun imageResult(client: ApiClient, id: String, thumbnail: Boolean): ByteArray =
    client.download("/media/$id/" + if (thumbnail) "thumbnail" else "file")
