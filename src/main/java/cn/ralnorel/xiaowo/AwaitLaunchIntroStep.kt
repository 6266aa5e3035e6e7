/*
 * Runs one launch step by suspending on the supplied callback until it completes.
 */
package cn.ralnorel.xiaowo

internal suspend fun awaitLaunchIntroStep(awaitSystemSplashExit: suspend () -> Unit) {
    awaitSystemSplashExit()
}
