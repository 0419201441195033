/*
 * Tests three helpers from the Clarity util package: the reflection cache, the e-mail masker and
 * the trace section timer. ClassCache.loadClass must read ReflectionCache.classes before loading
 * and must leave failed names out of it. MethodLookup must find a private method, make it
 * accessible and return the same Method on later calls. TraceSection.measure is checked against a
 * listener and Robolectric's ShadowTrace, both for a normal block and for one that throws.
 */
package com.microsoft.clarity.util

import com.microsoft.clarity.g.SectionDurationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTrace

@RunWith(RobolectricTestRunner::class)
class ClarityUtilTest {
    class Target {
        /**
         * The method is private so that the lookup has to make a non-public method accessible.
         */
        private fun secret() = 42
    }

    @Test
    fun classAndMethodAreLoadedOnceCachedAndMadeAccessible() {
        // A cache entry is seeded under a name no real class has; getting String back shows the
        // cache is read before any class loading.
        ReflectionCache.classes["cached.Name"] = String::class.java
        assertSame(String::class.java, ClassCache.loadClass("cached.Name"))
        try {
            ClassCache.loadClass("no.such.Name")
            fail()
        } catch (expected: ClassNotFoundException) {
            // The failed name must not be cached.
            assertFalse(ReflectionCache.classes.containsKey("no.such.Name"))
        }

        // An empty array of parameter types selects the no-argument overload.
        val lookup = MethodLookup(Target::class.java.name, "secret", emptyArray())
        val method = lookup()
        assertTrue(method.isAccessible)
        assertEquals(42, method.invoke(Target()))
        assertSame(Target::class.java, ReflectionCache.classes[Target::class.java.name])
        // The second call returns the same Method instance, so the result is cached.
        assertSame(method, lookup())
    }

    @Test
    fun emailMaskerMasksOnlyStringsHoldingAt() {
        val masker = EmailMasker(6)
        // The 24-character address becomes exactly 6 asterisks, the length given to EmailMasker,
        // whatever the input length.
        assertEquals("******", masker("someone.long@example.org"))
        assertEquals("no address", masker("no address"))
    }

    @Test
    fun traceSectionReportsElapsedTimeAndClosesWhenCodeThrows() {
        val reports = mutableListOf<Pair<String, Long>>()
        val sink = object : SectionDurationListener {
            override fun onSectionMeasured(section: String, durationMs: Long) {
                reports += section to durationMs
            }
        }
        // measure returns the block's result and reports at least the 20 ms that the block slept.
        assertEquals("done", TraceSection.measure("work", sink) { Thread.sleep(20); "done" })
        assertEquals("work", reports.single().first)
        assertTrue(reports.single().second >= 20)

        try {
            TraceSection.measure<Unit>("fails", sink) { throw IllegalStateException() }
            fail()
        } catch (expected: IllegalStateException) {
        }
        // The throwing block adds no report, yet its trace section is still ended, leaving no open
        // sections and both sections recorded in the order they began.
        assertEquals(1, reports.size)
        assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        assertEquals(listOf("work", "fails"), ShadowTrace.getPreviousSections().toList().takeLast(2))
    }
}
