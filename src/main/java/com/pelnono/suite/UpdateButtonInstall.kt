package com.pelnono.suite

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateButtonInstall(ctx: Context, n: Newest, progress: MutableState<Float?>, note: MutableState<String>) {
        // Download and install off the main thread, then clear progress and show any problem
        val problem = withContext(Dispatchers.IO) { fetchProblemForButton(ctx, n, progress) }
        // Runs after withContext returns, so it overrides the last fraction written during
        // download.
        progress.value = null
        // A null problem becomes an empty string, clearing any earlier note.
        note.value = problem ?: ""
    }
