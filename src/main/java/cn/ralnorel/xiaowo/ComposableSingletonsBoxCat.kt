/*
 * Keeps one composable that shows the skip label inside a row, built once and shared through a
 * getter.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** BoxCat 里的一段 Compose lambda。 */
object ComposableSingletonsBoxCat {
    /**
     * Created once with the object, so every caller gets the same lambda instance.
     */
    private val skipText: @Composable RowScope.() -> Unit = {
        Text(text = "跳过")
    }

    /**
     * Fits any parameter expecting RowScope content.
     */
    internal val skipTextLambda: @Composable RowScope.() -> Unit
        get() = skipText
}
