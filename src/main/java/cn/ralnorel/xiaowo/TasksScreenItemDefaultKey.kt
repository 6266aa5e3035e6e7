/*
 * Key function that returns null for every item, so items get no key.
 */
package cn.ralnorel.xiaowo

object TasksScreenItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
