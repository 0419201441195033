/*
 * Checks that DefaultExceptionHandler's key is the very object ContextExceptionHandler.KEY, and
 * that handling an exception, with itself as context, returns without throwing.
 */
package app.handler

import exceptions.ContextExceptionHandler
import org.junit.Assert.assertSame
import org.junit.Test

class DefaultExceptionHandlerTest {
    @Test
    fun registeredUnderContextExceptionHandlerKeyAndDropsWhatItIsHanded() {
        val handler = DefaultExceptionHandler()
        assertSame(ContextExceptionHandler.KEY, handler.key)
        handler.handleException(handler, IllegalStateException("dropped"))
    }
}
