/*
 * Exception handler registered under ContextExceptionHandler.KEY whose handleException does
 * nothing, so every exception given to it is dropped.
 */
package app.handler;

import app.continuation.ContextElement;
import app.continuation.ExceptionHandler;
import exceptions.ContextExceptionHandler;

/**
 * A default exception handler that ignores exceptions.
 */
public final class DefaultExceptionHandler extends ExceptionHandler implements ContextExceptionHandler {
    private volatile Object _preHandler = this;

    public DefaultExceptionHandler() {
        // The key comes from the ContextExceptionHandler interface this class implements.
        super(ContextExceptionHandler.KEY);
    }

    @Override
    public void handleException(ContextElement context, Throwable exception) {}
}
