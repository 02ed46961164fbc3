/*
 * Contract for running script closures: invoke returns results, dispatch returns none.
 */
package unnamed;

public interface ScriptCallback {
    Object[] invoke(Closure closure, Object[] args);

    void dispatch(Closure closure, Object[] args);
}
