package com.microsoft.clarity.g

/** Receives how long a traced section took, in milliseconds. */
interface SectionDurationListener {
    /**
     * Called once per measured section; durationMs is already in milliseconds.
     */
    fun onSectionMeasured(section: String, durationMs: Long)
}
