package unnamed;

public final class Assert {

    private Assert() {
    }

    // Throws a ScriptException with msg when c is false.
    public static void isTrue(boolean c, String msg) {
        if (!c) {
            throw new ScriptException(msg);
        }
    }
}
