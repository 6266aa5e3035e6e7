/*
 * Reports a change when either the space or its membership version differs.
 */
package cn.ralnorel.xiaowo

fun membershipChanged(
    previousSpace: String,
    previousVersion: Long,
    currentSpace: String,
    currentVersion: Long,
): Boolean = previousSpace != currentSpace || previousVersion != currentVersion
