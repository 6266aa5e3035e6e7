/*
 * Holds fixed composable lambdas for the album editors' labels as values of one object, so each
 * lambda is created once and every caller reuses the same instance. Lambdas typed with a RowScope
 * receiver fit row-content slots such as button content, and LazyItemScope ones serve as lazy-list
 * item bodies.
 */
package cn.ralnorel.xiaowo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAlbumEditors {
  val backText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "返回")
  }
  val noDateText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "不设日期")
  }
  /**
   * No receiver, so it fits plain slots such as an icon.
   */
  val crossIcon: @Composable() (() -> Unit) = @Composable {
    Text(text = "×")
  }
  val addFromPhoneText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "从手机添加")
  }
  val keepForNowText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "先留着")
  }
  val chooseCoverTitle: @Composable() (() -> Unit) = @Composable {
    Text(text = "选择封面")
  }
  val autoCoverText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "自动使用第一张有效照片")
  }
  val mergeLatestPhotosText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "合并最新照片，保留我的增减")
  }
  val keepMyInputText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "已核对，保留我的填写")
  }
  /**
   * Shown as a list item when there are no photos.
   */
  val noPhotosItem: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    MessageText("先从手机选几张照片，或稍后再来整理。")
  }
  /**
   * Same text as keepForNowText, but a separate instance.
   */
  val keepForNowCopyText: @Composable() (RowScope.() -> Unit) = @Composable {
    Text(text = "先留着")
  }
  val phonePendingHeader: @Composable() (LazyItemScope.() -> Unit) = @Composable {
    Text(
      text = "手机中待上传",
      style = MaterialTheme.typography.labelLarge,
    )
  }
}
