package com.calvelix.os.ui.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.calvelix.os.ui.theme.OpalColors
import com.calvelix.os.ui.theme.OpalType

// ── Agent chat ───────────────────────────────────────────────────────────────

/**
 * The conversation with the agent: messages, a thinking line, and the input row.
 */
@Composable
fun AgentChat(
    messages: List<AgentMessage>,
    onSend: (String) -> Unit,
    onImageUpload: () -> Unit,
    isThinking: Boolean,
    modifier: Modifier = Modifier,
) {
    var input by remember { mutableStateOf("") }

    Column(modifier = modifier.fillMaxWidth()) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(messages, key = { it.id }) { message ->
                MessageBubble(message)
            }
            if (isThinking) {
                item {
                    Text(
                        "Thinking…",
                        style = OpalType.caption,
                        color = OpalColors.muted,
                        fontStyle = FontStyle.Italic,
                    )
                }
            }
        }

        // ── Input row ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onImageUpload) {
                Text("Image", style = OpalType.label, color = OpalColors.mutedLight)
            }
            TextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                textStyle = OpalType.agentMessage,
                placeholder = { Text("Ask Opal…", style = OpalType.agentMessage) },
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = OpalColors.surfaceLight,
                    unfocusedContainerColor = OpalColors.surfaceLight,
                    focusedTextColor = OpalColors.white,
                    unfocusedTextColor = OpalColors.white,
                ),
            )
            // Blank input is not sent; the field clears once a message goes out.
            TextButton(
                onClick = {
                    if (input.isNotBlank()) {
                        onSend(input)
                        input = ""
                    }
                },
            ) {
                Text("Send", style = OpalType.label, color = OpalColors.blue)
            }
        }
    }
}

@Composable
private fun MessageBubble(message: AgentMessage) {
    // The agent's lines sit left, the user's right; thoughts are plain dim italics.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.fromAgent) Alignment.CenterStart else Alignment.CenterEnd,
    ) {
        if (message.isThought) {
            Text(
                message.text,
                style = OpalType.caption,
                color = OpalColors.muted,
                fontStyle = FontStyle.Italic,
            )
        } else {
            Text(
                message.text,
                style = OpalType.agentMessage,
                color = OpalColors.white,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (message.fromAgent) OpalColors.surfaceLight else OpalColors.opal)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}
