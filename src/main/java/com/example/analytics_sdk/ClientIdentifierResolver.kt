/*
 * Returns the first valid identifier from an ordered list of lazy suppliers, or an empty string
 * when none qualifies.
 */
package com.example.analytics_sdk

import java.util.Locale

object ClientIdentifierResolver {
    fun resolve(vararg candidates: () -> String?): String {
        for (candidate in candidates) {
            // A supplier that throws or returns null counts as empty, so later candidates are
            // still tried.
            val value = runCatching { candidate()?.trim().orEmpty() }.getOrDefault("")
            if (isValid(value)) {
                return value
            }
        }
        return ""
    }

    private fun isValid(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return false
        }
        val normalized = trimmed.lowercase(Locale.ROOT)
        if (normalized == "unkown" || normalized == "unknown" || normalized == "null") {
            return false
        }
        val compact = trimmed.replace("-", "")
        if (compact.isEmpty()) {
            return false
        }
        // Rejects ids made only of zeros and dashes; for example, 0000-0000 compacts to all zeros
        // and fails.
        return compact.any { it != '0' }
    }
}
