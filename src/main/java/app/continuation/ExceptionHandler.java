package app.continuation;

/**
 * A context element that handles exceptions, registered under the key it is built with.
 */
public abstract class ExceptionHandler implements ContextElement {
    /**
     * Final and set once in the constructor, so the key never changes.
     */
    private final Object key;

    protected ExceptionHandler(Object key) {
        this.key = key;
    }

    /**
     * Returns the key this handler is registered under.
     */
    public final Object getKey() {
        return key;
    }
}
