/*
 * Click callback that stores the value identity returns for item into the albumId state.
 */
package cn.ralnorel.xiaowo

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetAlbumIdAction(
    private val item: JSONObject,
    private val albumId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        albumId.value = identity(item)
    }
}
