package cn.ralnorel.xiaowo

import android.net.Uri

/**
 * Both memberId and version are URI-encoded, so reserved characters cannot alter the path or
 * query.
 */
internal suspend fun avatarResult(
    client: ApiClient,
    memberId: String,
    version: String,
): ByteArray = client.download(
    "/members/${Uri.encode(memberId)}/avatar?avatar_version=${Uri.encode(version)}",
)
