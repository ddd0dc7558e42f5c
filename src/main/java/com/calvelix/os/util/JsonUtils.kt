/*
 * Pulls the first well-formed JSON object or array out of surrounding text. extractJsonPayload
 * tries each '{' or '[' position from left to right. At each one, findJsonEnd finds the matching
 * closing bracket by counting brackets while skipping string contents. The slice is then confirmed
 * by looksLikeJsonContainer and a full kotlinx parse. If no slice passes, the original input comes
 * back unchanged and untrimmed.
 */
package com.calvelix.os.util

import kotlin.collections.ArrayDeque
import kotlinx.serialization.json.Json

object JsonUtils {

    fun extractJsonPayload(text: String): String {
        val trimmed = text.trim()
        // Blank input is returned exactly as given, not trimmed.
        if (trimmed.isEmpty()) return text

        val candidates = trimmed.indices
            .filter { trimmed[it] == '{' || trimmed[it] == '[' }

        for (start in candidates) {
            // Unbalanced or mismatched brackets from this start give null, so the next candidate
            // is tried; nested openers are candidates too, so an inner valid object can be
            // returned when the outer one fails.
            val end = findJsonEnd(trimmed, start) ?: continue
            val candidate = trimmed.substring(start, end + 1)
            if (isValidJson(candidate)) {
                return candidate
            }
        }

        return text
    }

    private fun isValidJson(candidate: String): Boolean {
        if (!looksLikeJsonContainer(candidate)) return false
        
        return runCatching {
            Json.parseToJsonElement(candidate)
        }.isSuccess
    }

    // Cheap check of the first two non-blank characters before a full parse.
    private fun looksLikeJsonContainer(candidate: String): Boolean {
        val trimmed = candidate.trim()
        val first = trimmed.firstOrNull() ?: return false
        // A bracket followed only by whitespace passes this check, and the full parse decides.
        val second = trimmed.drop(1).firstOrNull { !it.isWhitespace() } ?: return true
        val rest = trimmed.drop(1).trimStart()
        return when (first) {
            '{' -> second == '"' || second == '}'
            '[' -> when {
                second == ']' || second == '{' || second == '[' || second == '"' ||
                    second == '-' || second.isDigit() -> true
                second == 't' -> rest.startsWith("true")
                second == 'f' -> rest.startsWith("false")
                second == 'n' -> rest.startsWith("null")
                else -> false
            }
            else -> false
        }
    }

    private fun findJsonEnd(text: String, startIndex: Int): Int? {
        val startChar = text.getOrNull(startIndex) ?: return null
        if (startChar != '{' && startChar != '[') return null

        val stack = ArrayDeque<Char>()
        stack.addLast(startChar)
        var inString = false
        var escaping = false

        // Escapes are tracked only inside strings; in {"a":"}\""} the inner '}' and escaped quote
        // are skipped, so the match ends at the final '}'.
        for (i in (startIndex + 1) until text.length) {
            val char = text[i]

            if (inString) {
                if (escaping) {
                    escaping = false
                } else if (char == '\\') {
                    escaping = true
                } else if (char == '"') {
                    inString = false
                }
                continue
            }

            when (char) {
                '"' -> {
                    inString = true
                }
                '{', '[' -> {
                    stack.addLast(char)
                }
                '}', ']' -> {
                    val opener = stack.removeLastOrNull() ?: return null
                    val expectedOpener = if (char == '}') '{' else '['
                    if (opener != expectedOpener) {
                        return null
                    }
                    // Returning at the closer that empties the stack leaves any trailing text out
                    // of the slice.
                    if (stack.isEmpty()) {
                        return i
                    }
                }
            }
        }

        // The text ended before the outermost bracket closed.
        return null
    }
}
