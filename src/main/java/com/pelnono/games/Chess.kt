/*
 * Maps board indexes to square names and back.
 */
package com.pelnono.games

/** Board index: 0 = a1 .. 63 = h8. */
fun sq(i: Int) = "${('a' + i % 8)}${i / 8 + 1}"
/**
 * Returns null for any malformed name.
 */
fun sqOf(s: String): Int? = if (s.length == 2 && s[0] in 'a'..'h' && s[1] in '1'..'8') (s[1] - '1') * 8 + (s[0] - 'a') else null
