package com.calvelix.os.agent

data class ChatMessage(val role: String, val content: String)
