package com.pelnono.games

import androidx.compose.runtime.Composer

/**
 * Holds every argument of pickerContent so it can be called later with only a Composer and changed
 * flags.
 */
class PickerKtExternalSyntheticLambda0(val text: String, val selected: Boolean, val id: Long, val flag: Boolean, val label: String?, val onFirst: (() -> Unit)?, val onSecond: () -> Unit, val changed: Int, val defaults: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        return pickerContent(text, selected, id, flag, label, onFirst, onSecond, changed, defaults, p1 as Composer, p2 as Int)
    }
}
