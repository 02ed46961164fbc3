/*
 * A plain holder pairing an ExecutionStack target with an index and a payload.
 */
package unnamed;

public final class ValueHolder {

    public ExecutionStack target;
    public int index;
    public Object payload;
}
