/*
 * Holds a fixed color palette: six colors switch between a night and a day value, while eye and
 * ink are the same in both modes.
 */
package cn.ralnorel.xiaowo

import androidx.compose.ui.graphics.Color

class CalicoCoat(night: Boolean = false) {
    val ginger = Color(if (night) 0xFFB98A59 else 0xFFC99157)
    val charcoal = Color(if (night) 0xFF3D4140 else 0xFF343A39)
    val white = Color(if (night) 0xFFE8E5DA else 0xFFF8F5EC)
    val stripe = Color(if (night) 0xFF786047 else 0xFF896441)
    val tail = Color(if (night) 0xFF77766A else 0xFF858477)
    val pink = Color(if (night) 0xFFC2978C else 0xFFD9AA9C)
    val eye = Color(0xFFD4C793)
    val ink = Color(0xFF373C39)
}
