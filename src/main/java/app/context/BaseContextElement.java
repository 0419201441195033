package app.context;

import app.continuation.ContextElement;

/**
 * A context element holding one value.
 */
public abstract class BaseContextElement implements ContextElement {
    /**
     * May be null; the constructor keeps whatever it is given.
     */
    protected final Object value;

    /**
     * Keeps the value as given.
     */
    protected BaseContextElement(Object value) {
        this.value = value;
    }
}
