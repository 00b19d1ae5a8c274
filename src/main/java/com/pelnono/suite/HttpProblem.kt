package com.pelnono.suite

/**
 * A server's non-2xx answer: its status code and, when it gave one, its own message. A Throwable
 * of its own kind, not an Exception, so plainly() can tell it apart.
 */
class HttpProblem(val code: Int, message: String? = null) : Throwable(message)
