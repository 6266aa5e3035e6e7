package cn.ralnorel.xiaowo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Decodes the whole array; BitmapFactory returns null for bytes it cannot decode.
 */
private fun decodePrivatePhoto(bytes: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

/**
 * Any exception from parsing or previewing becomes null instead of propagating.
 */
private fun loadLocalPhoto(model: AppModel, raw: String): Bitmap? = runCatching {
    localPreview(model, Uri.parse(raw))
}.getOrNull()

/**
 * A photo of the space, fetched through the session (model.image) and decoded here. A failed load
 * shows a tile that retries on tap. A photo the user has just uploaded is read from its file, as its
 * thumbnail may not exist yet.
 */
@Composable
fun PrivatePhoto(
    model: AppModel,
    photo: JSONObject,
    thumbnail: Boolean = true,
    modifier: Modifier = Modifier,
    crop: Boolean = true,
    uploadedAccess: Boolean = false,
) {
    val id = photo.identity()
    var attempt by remember(id) { mutableIntStateOf(0) }
    var failed by remember(id) { mutableStateOf(false) }
    val bitmap by produceState<Bitmap?>(null, id, thumbnail, attempt) {
        failed = false
        value = model.image(id, thumbnail && !uploadedAccess)?.let { withContext(Dispatchers.Default) { decodePrivatePhoto(it) } }
        failed = value == null
    }
    PhotoBox(bitmap, photo.text("caption"), modifier, crop, failed) { attempt++ }
}

/** A photo still on this device (a content URI), shown before it is uploaded. */
@Composable
fun LocalPhoto(model: AppModel, uri: String, modifier: Modifier = Modifier) {
    val bitmap by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { loadLocalPhoto(model, uri) } }
    PhotoBox(bitmap, "", modifier, crop = true, failed = false) {}
}

/** Decodes a local image at preview size (its longer side about 1024 px or less). */
fun localPreview(model: AppModel, uri: Uri): Bitmap {
    val resolver = model.context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 1024) }
    return checkNotNull(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) })
}

@Composable
private fun PhotoBox(bitmap: Bitmap?, description: String, modifier: Modifier, crop: Boolean, failed: Boolean, retry: () -> Unit) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceContainer), contentAlignment = Alignment.Center) {
        when {
            bitmap != null -> Image(bitmap.asImageBitmap(), description, Modifier.matchParentSize(), contentScale = if (crop) ContentScale.Crop else ContentScale.Fit)
            failed -> Text("加载失败\n点击重试", Modifier.clickable(onClick = retry), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}
