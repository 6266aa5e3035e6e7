package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.net.Uri

/**
 * Any exception from parsing or previewing becomes null instead of propagating.
 */
private fun loadLocalPhoto(model: AppModel, raw: String): Bitmap? = runCatching {
    localPreview(model, Uri.parse(raw))
}.getOrNull()
