package com.pelnono.games

import java.io.InputStream

/** Diccionario global compartido (se carga una vez): lista ordenada de palabras
 *  para saber si una palabra existe o si un prefijo empieza alguna. */
object Dict {
    /**
     * The array is replaced whole and never changed afterwards. Volatile lets other threads see
     * the finished array.
     */
    @Volatile private var words: Array<String> = emptyArray()

    val ready: Boolean get() = words.isNotEmpty()

    /** Lee las palabras (una por línea), las pasa a mayúsculas y las ordena. Idempotente. */
    fun load(input: InputStream) {
        if (ready) return
        val list = input.bufferedReader().lineSequence()
            .map { it.trim().uppercase() }.filter { it.isNotEmpty() }.toMutableList()
        list.sort()
        words = list.toTypedArray()
    }

    /**
     * Nothing is uppercased here, so callers pass uppercase.
     */
    fun has(w: String): Boolean = words.binarySearch(w) >= 0

    fun prefix(p: String): Boolean {
        val i = words.binarySearch(p)
        if (i >= 0) return true               // existe justo una igual al prefijo
        // This is the insertion point. For [CAT, DOG] and "CA", i is -1 and at is 0, so CAT
        // matches.
        val at = -i - 1
        return at < words.size && words[at].startsWith(p)
    }
}
