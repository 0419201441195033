package exceptions;

import app.continuation.ContextElement;

/**
 * Handles an exception raised in a context; a context finds its handler under {@link #KEY}.
 */
public interface ContextExceptionHandler {
    /** The key exception handlers are registered under. */
    Object KEY = new Object();

    void handleException(ContextElement context, Throwable exception);
}
