/*
 * Returns the flag unchanged, so first stops at the first true value.
 */
package cn.ralnorel.xiaowo

internal fun splashGoneCheck(gone: Boolean): Boolean = gone
