/*
 * Abstract BaseContextElement subclass whose protected constructor only passes its value to super.
 */
package app.context;

public abstract class ScalarContextElement extends BaseContextElement {
    protected ScalarContextElement(Object value) {
        super(value);
    }
}
