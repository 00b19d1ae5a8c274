/*
 * Runs fetchAndInstall, copying each reported progress fraction into the Compose state.
 */
package com.pelnono.suite

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun fetchProblem(ctx: Context, n: Newest, progress: MutableState<Float?>): String? =
    fetchAndInstall(ctx, n) { f -> progress.value = f }
