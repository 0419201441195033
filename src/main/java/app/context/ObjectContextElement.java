/*
 * Abstract BaseContextElement subclass whose protected constructor only passes its value to super.
 */
package app.context;

public abstract class ObjectContextElement extends BaseContextElement {
    protected ObjectContextElement(Object value) {
        super(value);
    }
}
