/*
 * Lists the saved SSH machines as a settings card and lets the user remove one, add one through a
 * dialog, or copy this phone's SSH key to the clipboard. The list lives in Compose state that is
 * re-read from sshBoxes after every change, so it shows what storage holds rather than a local
 * edit. The add dialog's fields feed one SshBox into addSshBox. A single note line reports the
 * result of a copy or an add.
 */
package com.pelnono.suite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The OS that Sftp.list guessed for this machine ("windows", "mac" or "linux"); "" until it listed.
fun sshOs(ctx: Context, b: SshBox): String =
    ctx.getSharedPreferences("ssh_pins", Context.MODE_PRIVATE).getString("os_" + b.host.lowercase(), "") ?: ""

// A Mac shows as a mini PC, every other machine as a PC.
@Composable
fun MachineIcon(os: String) {
    Image(painterResource(if (os == "mac") R.drawable.suite_minipc_color else R.drawable.suite_pc_color), null, Modifier.size(28.dp))
}

// SSH machines: the saved boxes this phone can connect to, plus copying this phone's SSH key.
@Composable
fun SshMachinesSection() {
    val ctx = LocalContext.current
    // Read once when first composed; every later change reassigns it from sshBoxes instead of
    // editing the list in place.
    var all by remember { mutableStateOf(sshBoxes(ctx)) }
    var adding by remember { mutableStateOf(false) }
    // An empty string hides the message line; a successful add clears it.
    var note by remember { mutableStateOf("") }

    Column {
        Text("SSH machines", color = orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
                all.forEach { b ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The guess is keyed by the lowercased host, so hosts differing only in
                        // case share one value; "" draws as a PC.
                        MachineIcon(sshOs(ctx, b))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
                            Text(b.name, fontSize = 15.sp)
                            Text(
                                b.user + "@" + b.host + if (b.port != 22) ":" + b.port else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                            )
                        }
                        // Forget first, then re-read; reading before forgetting would keep the
                        // removed row on screen.
                        TextButton(onClick = { forgetSshBox(ctx, b); all = sshBoxes(ctx) }) { Text("Remove") }
                    }
                }
                if (all.isEmpty()) Text("No machines yet", modifier = Modifier.padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                TextButton(onClick = { adding = true }) { Text("Add") }
        }
        Spacer(Modifier.height(12.dp))
        TextButton(onClick = {
            val line = sshKeyLine(ctx)
            note = if (line.isBlank()) "Update Ember on this phone to use SSH machines here" else {
                ctx.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("SSH key", line)); "Copied"
            }
        }) { Text("Copy key") }
        if (note.isNotEmpty()) Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }

    // The field states are remembered inside this branch, so they are dropped when adding turns
    // false and each opening starts empty with port "22".
    if (adding) {
        var name by remember { mutableStateOf("") }; var user by remember { mutableStateOf("") }
        var host by remember { mutableStateOf("") }; var port by remember { mutableStateOf("22") }
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val ok = addSshBox(ctx, SshBox(name.ifBlank { host }.trim(), host.trim(),
                            port.toIntOrNull() ?: 22, user.trim()))
                        note = if (ok) "" else "Update Ember on this phone to add machines here"
                        all = sshBoxes(ctx); adding = false
                    },
                    enabled = user.isNotBlank() && host.isNotBlank()
                ) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("Add a machine") },
            text = {
                Column {
                    OutlinedTextField(name, { name = it }, label = { Text("Name (optional)") }, singleLine = true)
                    OutlinedTextField(user, { user = it }, label = { Text("User") }, singleLine = true)
                    OutlinedTextField(host, { host = it }, label = { Text("IP or host") }, singleLine = true)
                    // Non-digits are dropped as the user types, e.g. "22a2" becomes "222", so the
                    // confirm-time parse fails only on empty or overflowing input.
                    OutlinedTextField(port, { port = it.filter { c -> c.isDigit() } }, label = { Text("Port") }, singleLine = true)
                }
            }
        )
    }
}
