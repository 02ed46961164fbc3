/*
 * Holds one compiled function as ScriptLoader reads it: its instruction words, constants, nested
 * functions and line table.
 */
package unnamed;

/**
 * A compiled function of a script chunk.
 */
public final class Prototype {
    public int[] code;
    public Object[] constants;
    public Prototype[] children;
    public int numParams;
    public int isVararg;
    public int maxStackSize;
    public int numUpvalues;
    public String source;
    public int[] lineTable;

    public String toString() {
        String s = source;
        // For example, "@game.lua" prints as "game.lua", and a missing or empty source prints "?".
        if (s == null || s.length() == 0) {
            return "?";
        }
        char c = s.charAt(0);
        return (c == '@' || c == '=') ? s.substring(1) : s;
    }
}
