/*
 * Forwards the JSON to newest unchanged, exactly as fetchNewest does.
 */
package com.pelnono.suite

suspend fun fetchNewestForButton(json: String): Newest? = newest(json)
