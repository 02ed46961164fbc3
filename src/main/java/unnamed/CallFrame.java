package unnamed;

/**
 * One call on an ExecutionStack, filled by ExecutionStack.pushFrame: argCount holds the argument
 * count, returnSlot the slot where results go, base the frame base (register 0 = first argument),
 * isTail the tail-call flag, and fromJava is set for native frames and for frames entered from Java.
 */
public final class CallFrame {
    public ExecutionStack stack;

    public int argCount;
    public int returnSlot;
    public int base;
    public boolean isTail;
    public boolean fromJava;

    public Closure closure;
    public NativeFunction nativeCall;

    // Program counter after fetch, 1-based: code[line - 1] is the running instruction.
    public int line;

    public CallFrame(ExecutionStack s) {
        this.stack = s;
    }

    // Argument i, or null past the argument count.
    public final Object arg(int i) {
        if (i < 0 || i >= argCount) {
            return null;
        }
        return stack.values[base + i];
    }

    public final Object getArg() {
        return arg(0);
    }

    // Appends v on top of the value stack; a native returns the count of values it pushed.
    public final int pushResult(Object v) {
        int top = stack.valueCount;
        stack.setValueCount(top + 1);
        stack.values[top] = v;
        return 1;
    }

    public final boolean isScriptFrame() {
        return closure != null;
    }
}
