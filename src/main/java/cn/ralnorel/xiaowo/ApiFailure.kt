/*
 * Carries the HTTP status alongside the message that ApiClient builds for failed responses.
 */
package cn.ralnorel.xiaowo

class ApiFailure(val status: Int, message: String) : Exception(message)
