package com.pelnono.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Text field for the user's question, with two send buttons below it.
@Composable
private fun YourAsk(
    typed: String,
    onType: (String) -> Unit,
    onSend: (askFollowUps: Boolean) -> Unit,
) {
    // Controlled field: onType must store the text back into typed, or typing shows nothing.
    OutlinedTextField(
        value = typed, onValueChange = onType,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Ask something… e.g. make them smaller") },
        singleLine = true,
    )
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabled while typed is blank, including whitespace only; sends askFollowUps = false.
        Button(
            onClick = { onSend(false) },
            enabled = typed.isNotBlank(),
        ) { Text("Send") }
        // Same text, with askFollowUps = true.
        OutlinedButton(
            onClick = { onSend(true) },
            enabled = typed.isNotBlank(),
        ) { Text("Plan it") }
    }
}
