/*
 * Supplies a content-type callback that returns null for every item.
 */
package cn.ralnorel.xiaowo

private val NullContentType: (Any?) -> Nothing? = { null }
