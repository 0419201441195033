/*
 * Replaces any string containing "@" with maskLength asterisks; other strings pass through
 * unchanged.
 */
package com.microsoft.clarity.util

internal class EmailMasker(private val maskLength: Int) : (String) -> String {
    override fun invoke(email: String): String {
        if (email.contains("@")) {
            return "*".repeat(maskLength)
        }
        return email
    }
}
