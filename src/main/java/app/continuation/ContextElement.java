package app.continuation;

/**
 * An element of a continuation's context.
 */
public interface ContextElement {}
