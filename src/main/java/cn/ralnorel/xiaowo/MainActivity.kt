/*
 * Creates the single activity and its Compose root. The activity applies the warm theme and tracks
 * when the system splash is released. It passes that state and a first-launch-in-process flag to
 * LaunchExperience, which wraps XiaoWoApp. XiaoWoApp owns one AppModel and keeps navigation and
 * dialog state in saveable state, resetting it whenever the model's token changes. While signed in
 * and at least STARTED, it refreshes on a loop. Model messages go to a snackbar. An export records
 * the account and membership version before the document picker opens and checks them again when
 * the result returns.
 */
package cn.ralnorel.xiaowo

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Below API 31 the state starts true. On 31 and above it turns true only inside the exit
        // listener.
        val splashReleased = mutableStateOf(Build.VERSION.SDK_INT < 31)
        if (Build.VERSION.SDK_INT >= 31) {
            // Drop the system splash view at once and let Compose take over.
            splashScreen.setOnExitAnimationListener { it.remove(); splashReleased.value = true }
        }
        // The companion flag lives as long as the process, so only the first onCreate in a process
        // gets true; recreations such as rotation get false.
        val playEntrance = !openedInThisProcess
        openedInThisProcess = true
        enableEdgeToEdge()
        setContent {
            MaterialTheme(
                colorScheme = WarmColors,
                shapes = WarmShapes,
                typography = WarmTypography,
            ) {
                // splashReleased.value is read during composition, so the listener setting it to
                // true recomposes this call.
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
        /**
         * Static for the process; nothing in this class sets it back to false.
         */
        private var openedInThisProcess = false
    }
}

/**
 * Root composable: picks the auth screen or the tabbed app from model.authenticated and layers
 * settings, invite and memory dialogs over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun XiaoWoApp() {
    // Uses the application context, so the model keeps no reference to the activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // remember gives one AppModel per composition, bound to this composition's scope. Unlike the
    // rememberSaveable values below, it is rebuilt when the activity is recreated.
    val model = remember { AppModel(context, scope) }
    val snackbar = remember { SnackbarHostState() }
    // Valid values are 0 to 3, indexing the title and navigation lists. Any value above 2 shows
    // PlayScreen.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var settings by rememberSaveable { mutableStateOf(false) }
    var invitingPartner by rememberSaveable { mutableStateOf(false) }
    // An empty string means no game is active; the same holds for openedMemory and exportTarget.
    var activeGame by rememberSaveable { mutableStateOf("") }
    var openedMemory by rememberSaveable { mutableStateOf("") }
    // The pending export target is saved so the result callback can check it
    // against the account and membership it was started for.
    var exportTarget by rememberSaveable { mutableStateOf("") }
    var accountId by rememberSaveable { mutableStateOf("") }
    // -1 marks that no export is pending.
    var membershipVersion by rememberSaveable { mutableLongStateOf(-1L) }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        val selected = exportTarget
        // The export is allowed only if the same user is still signed in and membership_version
        // still equals the value captured at launch; a missing version reads as 0 both times.
        // Example: captured 3, now 4, so a message is shown instead.
        val authorized = model.authenticated && model.userId == accountId &&
            obj(model.state, "user").optLong("membership_version", 0L) == membershipVersion
        // Pending values are cleared before acting, both when a file was chosen and when the
        // picker was cancelled.
        exportTarget = ""
        accountId = ""
        membershipVersion = -1L
        // A null uri (cancelled) or a blank target does nothing. "current" exports the live space;
        // any other target is treated as an archive id.
        if (uri != null && selected.isNotBlank()) if (authorized) {
            if (selected == "current") model.export(uri) else model.exportArchive(selected, uri)
        } else model.message = "账号或配对状态已改变，请重新选择空间导出。"
    }

    val appName = stringResource(R.string.app_name)
    // Falls back to the app name when the space name is blank or equals the default name.
    val spaceName = text(obj(model.state, "space"), "name").takeUnless { it.isBlank() || it == "两人小窝" }
    val title = spaceName ?: appName
    // Holds the token seen at the last reset. The first run matches it, so opening the app does
    // not reset the tabs.
    var observedToken by remember { mutableStateOf(model.token) }
    LaunchedEffect(model.token) {
        // Any token change closes every dialog, clears the game and memory, and returns to the
        // home tab.
        if (observedToken != model.token) {
            settings = false; invitingPartner = false
            activeGame = ""; openedMemory = ""; tab = 0
            observedToken = model.token
        }
    }
    LaunchedEffect(model.message) {
        // Captured so the message is cleared only if it still equals the one just shown, and a
        // newer one is kept.
        val queued = model.message
        if (queued.isBlank()) return@LaunchedEffect
        // Suspends until the snackbar is dismissed or times out.
        snackbar.showSnackbar(queued)
        if (model.message == queued) model.message = ""
    }
    // Keep refreshing while the screen is at least STARTED.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the token, so a new token restarts the loop. repeatOnLifecycle cancels the loop
    // below STARTED and starts it again when the screen returns.
    LaunchedEffect(model.token) {
        if (model.authenticated) {
            lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                modelRefreshLoop(model)
            }
        }
    }

    Scaffold(
        topBar = {
            if (model.authenticated) TopAppBar(
                title = {
                    Text(
                        if (tab == 0) title else listOf("今天", "小事", "相册", "一起玩")[tab],
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                actions = {
                    IconButton(onClick = { model.refresh() }, enabled = !model.loading) {
                        // The button is disabled while loading, so a second manual refresh cannot
                        // start meanwhile.
                        LineSymbol("refresh", if (model.loading) "正在更新" else "刷新内容")
                    }
                    IconButton(onClick = { settings = true }) {
                        LineSymbol("settings", "设置")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        bottomBar = {
            if (model.authenticated) NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                // The order here must match the title list and the when(tab) below. Picking a tab
                // also clears any open game.
                listOf("今天", "小事", "相册", "一起玩").forEachIndexed { index, label ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index; activeGame = "" },
                        icon = { LineSymbol(listOf("home", "check", "photo", "play")[index]) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.primary,
                            selectedTextColor = MaterialTheme.colorScheme.primary,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                        ),
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            if (model.authenticated) {
                // Offline banner; tapping it retries the refresh.
                if (model.offline && !model.loading) {
                    Surface(
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                        onClick = { model.refresh() },
                    ) {
                        // The wording depends on whether lastSync is blank.
                        Text(
                            if (model.lastSync.isBlank()) "暂时没有连上网络 · 点此重试"
                            else "暂时离线，已保存的内容仍可查看 · 重试",
                            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // A fixed 2 dp slot, so the content below does not shift when the progress bar
                // appears.
                Box(Modifier.fillMaxWidth().height(2.dp)) {
                    if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
                }
                // key discards the screens' remembered state whenever the token changes.
                key(model.token) {
                    when (tab) {
                        // Callbacks, in order: open tasks, open play with no game, settings, a
                        // memory by id, albums, and the partner invite.
                        0 -> HomeScreen(model, { tab = 1 }, { tab = 3; activeGame = "" }, { settings = true }, { openedMemory = it }, { tab = 2 }, { invitingPartner = true })
                        1 -> TasksScreen(model)
                        2 -> AlbumsScreen(model)
                        else -> PlayScreen(model, activeGame, { invitingPartner = true }, { activeGame = it })
                    }
                }
            } else AuthScreen(model)
        }
    }

    // Dialogs render only while signed in. Both export callbacks record the target, user id and
    // membership version, then launch the picker with a dated zip name.
    if (settings && model.authenticated) SettingsDialog(
        model,
        onExport = {
            exportTarget = "current"
            accountId = model.userId
            membershipVersion = obj(model.state, "user").optLong("membership_version", 0L)
            exportLauncher.launch("$appName-${today()}.zip")
        },
        onExportArchive = { archiveId ->
            exportTarget = archiveId
            accountId = model.userId
            membershipVersion = obj(model.state, "user").optLong("membership_version", 0L)
            exportLauncher.launch("$appName-历史空间-$archiveId-${today()}.zip")
        },
    ) { settings = false }
    if (invitingPartner && model.authenticated) InvitePartnerDialog(model) { invitingPartner = false }
    if (openedMemory.isNotBlank() && model.authenticated) {
        // The memory is looked up by identity on each composition. If it was deleted, a dialog
        // offers a return to the album tab.
        val selected = items(model.state, "memories").firstOrNull { identity(it) == openedMemory }
        if (selected != null) MemoryDetail(model, selected, { openedMemory = "" })
        else AlertDialog(
            onDismissRequest = { openedMemory = "" },
            title = { Text("这段记忆已经不在了") },
            text = { Text("可能刚刚被删除；返回相册后可以继续浏览其他照片。") },
            confirmButton = { TextButton(onClick = { openedMemory = ""; tab = 2 }) { Text("返回相册") } },
        )
    }
}
