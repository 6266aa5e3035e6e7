package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda here is created once and shared, so callers passing one get the same instance on
 * every recomposition instead of a fresh allocation.
 */
internal object ComposableSingletonsAlbumEditors {
  /**
   * The RowScope receiver matches slots that lay content out in a row, so only such slots accept
   * these.
   */
  val lambda_1263411735: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "返回")
  }
  val lambda_1318633292: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "不设日期")
  }
  val lambda_1322213171: @Composable() (() -> Unit) = @Composable {
    Text(text = "×")
  }
  val lambda_1335977523: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "从手机添加")
  }
  val lambda_1532221932: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "先留着")
  }
  val lambda_1700363490: @Composable() (() -> Unit) = @Composable {
    Text(text = "选择封面")
  }
  val lambda_1700962191: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "自动使用第一张有效照片")
  }
  val lambda_1890434538: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "合并最新照片，保留我的增减")
  }
  val lambda_1984635808: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "已核对，保留我的填写")
  }
  /**
   * A LazyItemScope receiver means these fit only lazy-list item slots.
   */
  val lambda_440749683: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    MessageText("先从手机选几张照片，或稍后再来整理。")
  }
  /**
   * Same text as above, but a separate instance.
   */
  val lambda_455196807: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "先留着")
  }
  val lambda_754431606: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "手机中待上传",
      style = MaterialTheme.typography.labelLarge,
    )
  }
}
