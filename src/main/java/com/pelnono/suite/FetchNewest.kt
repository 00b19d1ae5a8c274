/*
 * Passes the JSON string to newest and returns its nullable result.
 */
package com.pelnono.suite

suspend fun fetchNewest(json: String): Newest? = newest(json)
