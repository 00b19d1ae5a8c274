/*
 * Removes the "opened_for" entry from the private "self_update" preferences when a Compose effect
 * is disposed.
 */
package com.pelnono.suite

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ClearOpenedFlag(private val ctx: Context) : DisposableEffectResult {
        override fun dispose() {
            // apply() writes asynchronously, so disposal never blocks.
            ctx.getSharedPreferences("self_update", Context.MODE_PRIVATE)
                .edit().remove("opened_for").apply()
        }
    }
