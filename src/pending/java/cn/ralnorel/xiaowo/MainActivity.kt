package cn.ralnorel.xiaowo

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before API 31 there is no system splash to wait for, so it starts released.
        val splashReleased = mutableStateOf(Build.VERSION.SDK_INT < 31)
        if (Build.VERSION.SDK_INT >= 31) {
            // Drop the system splash view at once and let Compose take over.
            splashScreen.setOnExitAnimationListener { it.remove(); splashReleased.value = true }
        }
        // The companion flag outlives activity recreation, so the entrance plays only on the first
        // open in each process.
        val playEntrance = !openedInThisProcess
        openedInThisProcess = true
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = WarmColors,
                shapes = WarmShapes,
                typography = WarmTypography,
            ) {
                LaunchExperience(
                    playEntrance,
                    splashReleased.value,
                ) {
                    XiaoWoApp()
                }
            }
        }
    }

    companion object {
        private var openedInThisProcess = false
    }
}
