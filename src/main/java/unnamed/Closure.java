package unnamed;

/**
 * A script function: its prototype, its environment (the globals it reads) and its upvalues.
 */
public final class Closure {
    public Prototype prototype;
    public ScriptObject scope;
    ValueHolder[] upvalues;

    public Closure(Prototype p, ScriptObject env) {
        this.prototype = p;
        this.scope = env;
        this.upvalues = new ValueHolder[p.numUpvalues];
    }

    public String toString() {
        return "function: " + prototype;
    }
}
