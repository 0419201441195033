package app.continuation;

/**
 * A continuation that can be resumed with a result.
 */
public interface Continuation {
    ContextElement getContext();

    /**
     * Hands the continuation its result; the shown interface places no limits on the type or on
     * null.
     */
    void resumeWith(Object result);
}
