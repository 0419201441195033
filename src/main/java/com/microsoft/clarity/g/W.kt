package com.microsoft.clarity.g

/** Receives how long a traced section took, in milliseconds. */
interface W {
    fun a(section: String, durationMs: Long)
}
