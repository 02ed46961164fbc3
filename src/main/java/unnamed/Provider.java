/*
 * Supplies a ScriptObject on demand through its single method.
 */
package unnamed;

public interface Provider {
    
    ScriptObject provide();
}
