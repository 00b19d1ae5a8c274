/*
 * Receives PackageInstaller status broadcasts and publishes the outcome in Compose state that UI
 * can observe. A pending-user-action status opens the system confirmation prompt. Success or an
 * aborted install clears problem. Any other status stores a translated failure, including the
 * installer's message when one is given.
 */
package com.pelnono.suite

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Receives PackageInstaller's verdict and keeps any failure in [problem]. */
class UpdateResult : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // -999 stands in when the status extra is absent, which falls through to the failure
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system needs the person to confirm. Open that prompt.
                @Suppress("DEPRECATION")
                val prompt = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // NEW_TASK is required because a receiver's context is not an activity; a failed
                // launch is ignored.
                prompt?.let { runCatching { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
            }
            PackageInstaller.STATUS_SUCCESS -> problem = ""
            // An aborted install, such as one the person cancelled, is not treated as an error.
            PackageInstaller.STATUS_FAILURE_ABORTED -> problem = ""
            else -> problem = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                ?.let { tr("Android couldn't install the update: %s").format(it) }
                ?: tr("Android couldn't install the update")
        }
    }

    companion object {
        /** Empty until the installer reports a failure. */
        var problem by mutableStateOf("")
    }
}
