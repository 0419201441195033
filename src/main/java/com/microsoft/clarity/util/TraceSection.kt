/*
 * Runs a block inside an Android trace section and reports its wall-clock milliseconds to an
 * optional listener.
 */
package com.microsoft.clarity.util

import android.os.Trace
import com.microsoft.clarity.g.SectionDurationListener

internal object TraceSection {

    fun <T> measure(section: String, listener: SectionDurationListener?, code: () -> T?): T? {
        try {
            Trace.beginSection(section)
            val start: Long = System.currentTimeMillis()
            val result: T? = code()
            // Skipped if code throws, but finally still ends the section.
            listener?.onSectionMeasured(section, System.currentTimeMillis().minus(start))
            return result
        } finally {
            Trace.endSection()
        }
    }

}
