/*
 * Same as fetchProblem; updateButtonInstall calls it on Dispatchers.IO, then clears progress.
 */
package com.pelnono.suite

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun fetchProblemForButton(ctx: Context, n: Newest, progress: MutableState<Float?>): String? =
        fetchAndInstall(ctx, n) { f -> progress.value = f }
