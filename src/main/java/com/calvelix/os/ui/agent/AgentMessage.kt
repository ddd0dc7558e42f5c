package com.calvelix.os.ui.agent

/**
 * One line of the agent chat. A thought is the agent's passing step, shown dim until the final
 * reply replaces it.
 */
data class AgentMessage(
    val id: String,
    val text: String,
    val fromAgent: Boolean,
    val isThought: Boolean = false,
)
