/*
 * Shows the agent chat in a modal Material 3 sheet with black content, white text and a white drag
 * handle. The messages, callbacks and thinking flag go straight to AgentChat. Dismiss gestures
 * only call onDismiss, so the caller decides whether the sheet stays on screen.
 */
package com.calvelix.os.ui.agent

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.calvelix.os.ui.theme.OpalColors

/**
 * Agent panel implemented as a Material 3 bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgentBottomSheet(
    messages: List<AgentMessage>,
    onSend: (String) -> Unit,
    onImageUpload: () -> Unit = {},
    isThinking: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Skipping the partial state makes the sheet open fully and never stop halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = OpalColors.black,
        contentColor = OpalColors.white,
        dragHandle = { BottomSheetDefaults.DragHandle(color = OpalColors.white) },
    ) {
        // The chat fills 85% of the height, and imePadding lifts it above the keyboard while
        // typing.
        AgentChat(
            messages = messages,
            onSend = onSend,
            onImageUpload = onImageUpload,
            isThinking = isThinking,
            modifier = Modifier
                .fillMaxHeight(0.85f)
                .imePadding(),
        )
    }
}
