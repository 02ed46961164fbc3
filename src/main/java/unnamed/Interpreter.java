/*
 * Runs compiled script functions on an ExecutionStack, where values holds registers and frames
 * holds the calls. call lays out the function and arguments, invoke either enters a closure and
 * runs execute or calls a native, and execute decodes each instruction word. In that word, the
 * opcode is in the low 6 bits, A in bits 6 to 13, C in 14 to 22 and B in 23 to 31; Bx is i >>> 14
 * and sBx is Bx - 131071. doReturn and afterCall move results back and finish the caller's
 * instruction, while unwind records a trace and restores the saved frame and value counts when an
 * exception escapes.
 */
package unnamed;

/**
 * The instruction loop of the script VM: Lua 5.1 bytecode over an ExecutionStack. A call from
 * Java pushes the function and its arguments above the current top and runs a loop until that
 * call returns, so natives may call back into scripts on the same thread.
 */
final class Interpreter {
    /**
     * Each SETLIST batch covers 50 slots, so batch c starts at array index (c - 1) * 50 + 1.
     */
    private static final int FIELDS_PER_FLUSH = 50;

    private Interpreter() {
    }

    /**
     * Calls fn with args on st. Unprotected calls return the results and let errors propagate;
     * protected calls return {TRUE, results...} or {FALSE, message, trace}.
     */
    static Object[] call(ExecutionStack st, Object fn, Object[] args, boolean protect) {
        // The saved counts let unwind restore the stack exactly as it was before this call.
        int savedFrames = st.frameCount;
        int savedTop = st.valueCount;
        st.trace = "";
        try {
            int argc = args.length;
            // The function sits at savedTop with its arguments after it, the layout invoke
            // expects.
            st.setValueCount(savedTop + 1 + argc);
            st.values[savedTop] = fn;
            System.arraycopy(args, 0, st.values, savedTop + 1, argc);
            int n = invoke(st, savedTop, argc);
            int off = protect ? 1 : 0;
            Object[] r = new Object[n + off];
            // Results are copied out before the top is reset; with protect they shift one place
            // right to make room for TRUE.
            System.arraycopy(st.values, savedTop, r, off, n);
            if (protect) {
                r[0] = Boolean.TRUE;
            }
            st.setValueCount(savedTop);
            return r;
        } catch (RuntimeException e) {
            // The stack is restored before a rethrow too, so the caller's frames stay usable.
            unwind(st, savedFrames, savedTop);
            if (!protect) {
                throw e;
            }
            // The trace is read only after unwind has appended the failed frames.
            String trace = st.trace;
            st.trace = "";
            return new Object[] { Boolean.FALSE, e.toString(), trace };
        } catch (Error e) {
            unwind(st, savedFrames, savedTop);
            throw e;
        }
    }

    // Records the trace of the frames above savedFrames, then drops them.
    private static void unwind(ExecutionStack st, int savedFrames, int savedTop) {
        // Frames are traced innermost first, down to the first frame this call pushed.
        for (int i = st.frameCount - 1; i >= savedFrames; i--) {
            st.appendTrace(st.frames[i]);
        }
        st.closeUpvalues(savedTop);
        while (st.frameCount > savedFrames) {
            st.pop();
        }
        st.setValueCount(savedTop);
    }

    // Calls the value at fslot with argc arguments above it; the results end up at fslot and
    // the top just above them. Returns the count of results.
    private static int invoke(ExecutionStack st, int fslot, int argc) {
        Object fn = st.values[fslot];
        if (fn instanceof Closure) {
            enter(st, (Closure) fn, fslot, argc, false, true);
            execute(st);
            // doReturn leaves the top just above the results at fslot, so the difference is their
            // count.
            return st.valueCount - fslot;
        } else if (fn instanceof NativeFunction) {
            return callNative(st, (NativeFunction) fn, fslot, argc);
        }
        throw new ScriptException("attempt to call " + typeName(fn) + " value");
    }

    private static int callNative(ExecutionStack st, NativeFunction fn, int fslot, int argc) {
        // A native frame's base is fslot + 1, where its arguments already sit.
        CallFrame frame = st.pushFrame(null, fn, argc, fslot, fslot + 1, false, true);
        st.setValueCount(fslot + 1 + argc);
        int n = fn.apply(frame, argc);
        int top = st.valueCount;
        // The count is clamped into 0..top, then the top n values move down to fslot. For example,
        // with fslot 10, three arguments and two values pushed, top is 16 and slots 14 and 15 move
        // to 10 and 11.
        if (n < 0) {
            n = 0;
        } else if (n > top) {
            n = top;
        }
        st.copyValues(top - n, fslot, n);
        st.pop();
        st.setValueCount(fslot + n);
        return n;
    }

    // Pushes a frame for a script function called at fslot with argc arguments and clears
    // its registers.
    private static void enter(ExecutionStack st, Closure cl, int fslot, int argc, boolean isTail, boolean fromJava) {
        Prototype p = cl.prototype;
        int np = p.numParams;
        int base;
        if (p.isVararg != 0) {
            // The fixed parameters move above the arguments; the extra ones stay below the base.
            base = fslot + 1 + argc;
            st.setValueCount(base + p.maxStackSize);
            Object[] v = st.values;
            for (int i = 0; i < np; i++) {
                if (i < argc) {
                    v[base + i] = v[fslot + 1 + i];
                    v[fslot + 1 + i] = null;
                } else {
                    v[base + i] = null;
                }
            }
            for (int i = np; i < p.maxStackSize; i++) {
                v[base + i] = null;
            }
            if ((p.isVararg & 4) != 0) {
                // A function with ... that never uses it gets its extra arguments as local "arg".
                TableValue t = new TableValue();
                // With argc 3 and one parameter, nvar is 2, so arg[1] and arg[2] hold the two
                // extras and arg.n is 2.
                int nvar = argc > np ? argc - np : 0;
                for (int j = 0; j < nvar; j++) {
                    t.put(ScriptContext.fromLong(j + 1), v[base - nvar + j]);
                }
                t.put("n", ScriptContext.fromLong(nvar));
                v[base + np] = t;
            }
        } else {
            base = fslot + 1;
            st.setValueCount(base + p.maxStackSize);
            Object[] v = st.values;
            // The arguments already sit at base, so only the registers from argc up are cleared.
            for (int i = argc; i < p.maxStackSize; i++) {
                v[base + i] = null;
            }
        }
        CallFrame f = st.pushFrame(cl, null, argc, fslot, base, isTail, fromJava);
        // line indexes code; 0 starts at the first instruction.
        f.line = 0;
    }

    // After a call made by frame f's current instruction (CALL or TFORLOOP) placed n results
    // at rslot: adjust them to the count the instruction wants and finish the instruction.
    private static void afterCall(ExecutionStack st, CallFrame f, int rslot, int n) {
        Prototype p = f.closure.prototype;
        // f.line was advanced when the call was fetched, so line - 1 is the CALL or TFORLOOP
        // itself.
        int i = p.code[f.line - 1];
        int op = i & 0x3F;
        int c = (i >>> 14) & 0x1FF;
        // CALL's C is the wanted count plus one, where 0 gives -1, meaning keep every result;
        // TFORLOOP's C is the number of loop variables.
        int wanted = op == 33 ? c : c - 1;
        if (wanted < 0) {
            // With all results kept, the top marks their end for a following CALL, RETURN or
            // SETLIST whose B is 0.
            st.setValueCount(rslot + n);
            return;
        }
        // Otherwise the top goes back to the frame's full register range and missing results are
        // padded with nil.
        st.setValueCount(f.base + p.maxStackSize);
        Object[] v = st.values;
        for (int j = n; j < wanted; j++) {
            v[rslot + j] = null;
        }
        if (op == 33) {
            // TFORLOOP: go on while the first result is not nil, else skip the jump back.
            if (v[rslot] != null) {
                // rslot - 1 is A + 2, the control variable, which takes the first result before
                // the jump back runs.
                v[rslot - 1] = v[rslot];
            } else {
                f.line++;
            }
        }
    }

    private static void execute(ExecutionStack st) {
        // Each pass of the outer loop loads the locals of the frame on top: a call, tail call or
        // return that changes that frame starts the next pass.
        frames:
        for (;;) {
            // These locals are reloaded only here, so any change of top frame must continue at
            // this label.
            CallFrame f = st.topFrame();
            Closure cl = f.closure;
            Prototype p = cl.prototype;
            int[] code = p.code;
            Object[] k = p.constants;
            int base = f.base;

            for (;;) {
                // line is advanced at fetch, so skips and jumps count from the following
                // instruction.
                int i = code[f.line++];
                Object[] v = st.values;
                // a is an absolute slot; b and c are 9-bit fields where a value above 255 selects
                // constant c & 0xFF, so 260 reads k[4].
                int a = base + ((i >>> 6) & 0xFF);
                int b = (i >>> 23) & 0x1FF;
                int c = (i >>> 14) & 0x1FF;
                switch (i & 0x3F) {
                case 0: // MOVE
                    v[a] = v[base + b];
                    break;
                case 1: // LOADK
                    // Bx, the upper 18 bits, indexes the constants.
                    v[a] = k[i >>> 14];
                    break;
                case 2: // LOADBOOL
                    v[a] = b != 0 ? Boolean.TRUE : Boolean.FALSE;
                    // A nonzero C skips the following instruction.
                    if (c != 0) {
                        f.line++;
                    }
                    break;
                case 3: // LOADNIL
                    // Every register from A through B inclusive is cleared.
                    for (int j = a; j <= base + b; j++) {
                        v[j] = null;
                    }
                    break;
                case 4: { // GETUPVAL
                    ValueHolder u = cl.upvalues[b];
                    // An upvalue with a target reads a slot of that stack array; one without it
                    // uses its own payload.
                    v[a] = u.target != null ? u.target.values[u.index] : u.payload;
                    break;
                }
                case 5: { // GETGLOBAL
                    Object name = k[i >>> 14];
                    Object val = cl.scope.get(name);
                    // An unset name is offered to the activity's createApi; a non-null result is
                    // stored in scope so later lookups find it directly.
                    if (val == null && name instanceof String) {
                        ScriptContext ctx = st.runtime;
                        if (ctx != null && ctx.activity != null) {
                            val = ctx.activity.createApi(ctx, (String) name);
                            if (val != null) {
                                cl.scope.put(name, val);
                            }
                        }
                    }
                    st.values[a] = val;
                    break;
                }
                case 6: // GETTABLE
                    v[a] = index(v[base + b], c > 255 ? k[c & 0xFF] : v[base + c]);
                    break;
                case 7: // SETGLOBAL
                    cl.scope.put(k[i >>> 14], v[a]);
                    break;
                case 8: { // SETUPVAL
                    ValueHolder u = cl.upvalues[b];
                    if (u.target != null) {
                        u.target.values[u.index] = v[a];
                    } else {
                        u.payload = v[a];
                    }
                    break;
                }
                case 9: // SETTABLE
                    setIndex(v[a], b > 255 ? k[b & 0xFF] : v[base + b], c > 255 ? k[c & 0xFF] : v[base + c]);
                    break;
                case 10: // NEWTABLE
                    v[a] = new TableValue();
                    break;
                case 11: { // SELF
                    // o is read before either write, so A may equal B.
                    Object o = v[base + b];
                    v[a + 1] = o;
                    v[a] = index(o, c > 255 ? k[c & 0xFF] : v[base + c]);
                    break;
                }
                case 12: // ADD
                case 13: // SUB
                case 14: // MUL
                case 15: // DIV
                case 16: // MOD
                case 17: // POW
                    // The opcode picks the operation inside arith; operand fields above 255 read
                    // constants as elsewhere.
                    v[a] = arith(i & 0x3F, b > 255 ? k[b & 0xFF] : v[base + b], c > 255 ? k[c & 0xFF] : v[base + c]);
                    break;
                case 18: { // UNM
                    Object o = v[base + b];
                    Double d = toNumber(o);
                    if (d == null) {
                        throw new ScriptException("attempt to perform arithmetic on " + typeName(o) + " value");
                    }
                    v[a] = new Double(-d.doubleValue());
                    break;
                }
                case 19: // NOT
                    v[a] = isFalse(v[base + b]) ? Boolean.TRUE : Boolean.FALSE;
                    break;
                case 20: { // LEN
                    Object o = v[base + b];
                    if (o instanceof ScriptObject) {
                        // Any ScriptObject reports its own size(); strings report their char
                        // count.
                        v[a] = ScriptContext.fromLong(((ScriptObject) o).size());
                    } else if (o instanceof String) {
                        v[a] = ScriptContext.fromLong(((String) o).length());
                    } else {
                        throw new ScriptException("attempt to get length of " + typeName(o) + " value");
                    }
                    break;
                }
                case 21: { // CONCAT
                    StringBuffer sb = new StringBuffer();
                    // Registers B through C inclusive are joined; numbers go through
                    // numberToString, so 3.0 appends "3".
                    for (int j = base + b; j <= base + c; j++) {
                        Object o = v[j];
                        if (o instanceof String) {
                            sb.append((String) o);
                        } else if (o instanceof Number) {
                            sb.append(numberToString(((Number) o).doubleValue()));
                        } else {
                            throw new ScriptException("attempt to concatenate " + typeName(o) + " value");
                        }
                    }
                    v[a] = sb.toString();
                    break;
                }
                case 22: // JMP
                    // sBx is Bx - 131071; for example, Bx 131073 skips the next two instructions.
                    f.line += (i >>> 14) - 131071;
                    break;
                case 23: // EQ
                case 24: // LT
                case 25: { // LE
                    Object l = b > 255 ? k[b & 0xFF] : v[base + b];
                    Object r = c > 255 ? k[c & 0xFF] : v[base + c];
                    int op = i & 0x3F;
                    // The raw A field, not offset by base, is the expected outcome; when the
                    // comparison differs, the following jump is skipped.
                    boolean res = op == 23 ? equalValues(l, r) : lessThan(l, r, op == 25);
                    if (res != (((i >>> 6) & 0xFF) != 0)) {
                        f.line++;
                    }
                    break;
                }
                case 26: // TEST
                    // With C = 1 and nil in A, isFalse is true, which equals C != 0, so the next
                    // instruction is skipped.
                    if (isFalse(v[a]) == (c != 0)) {
                        f.line++;
                    }
                    break;
                case 27: { // TESTSET
                    Object o = v[base + b];
                    // The value is copied only when its truth matches C; otherwise the next
                    // instruction is skipped.
                    if (isFalse(o) != (c != 0)) {
                        v[a] = o;
                    } else {
                        f.line++;
                    }
                    break;
                }
                case 28: { // CALL
                    // B = 0 means the arguments run up to the top left by an earlier call or
                    // VARARG.
                    int argc = b != 0 ? b - 1 : st.valueCount - a - 1;
                    Object fn = v[a];
                    if (fn instanceof Closure) {
                        enter(st, (Closure) fn, a, argc, false, false);
                        // A script callee gets its own frame, and the outer loop loads it; a
                        // native finishes the CALL right here through afterCall.
                        continue frames;
                    } else if (fn instanceof NativeFunction) {
                        int n = callNative(st, (NativeFunction) fn, a, argc);
                        afterCall(st, f, a, n);
                    } else {
                        throw new ScriptException("attempt to call " + typeName(fn) + " value");
                    }
                    break;
                }
                case 29: { // TAILCALL
                    int argc = b != 0 ? b - 1 : st.valueCount - a - 1;
                    Object fn = v[a];
                    if (fn instanceof Closure) {
                        // The callee takes over this frame's return slot and fromJava flag, and
                        // the function and arguments are copied down to rslot before the frame is
                        // popped, so its results go straight to this frame's caller.
                        int rslot = f.returnSlot;
                        boolean fromJava = f.fromJava;
                        st.closeUpvalues(base);
                        st.copyValues(a, rslot, argc + 1);
                        st.pop();
                        enter(st, (Closure) fn, rslot, argc, true, fromJava);
                    } else if (fn instanceof NativeFunction) {
                        // A native in tail position is called as usual and its results returned.
                        int n = callNative(st, (NativeFunction) fn, a, argc);
                        // doReturn is true when this frame was entered from Java, which ends this
                        // execute.
                        if (doReturn(st, f, a, n)) {
                            return;
                        }
                    } else {
                        throw new ScriptException("attempt to call " + typeName(fn) + " value");
                    }
                    // Both paths have changed the top frame, so its locals must be reloaded.
                    continue frames;
                }
                case 30: { // RETURN
                    // B = 0 returns everything from A up to the current top.
                    int n = b != 0 ? b - 1 : st.valueCount - a;
                    if (doReturn(st, f, a, n)) {
                        return;
                    }
                    continue frames;
                }
                case 31: { // FORLOOP
                    // FORPREP stored Doubles in A through A + 2, which is what these casts rely
                    // on.
                    double step = ((Double) v[a + 2]).doubleValue();
                    double idx = ((Double) v[a]).doubleValue() + step;
                    double limit = ((Double) v[a + 1]).doubleValue();
                    Double d = new Double(idx);
                    v[a] = d;
                    // With init 1, limit 3 and step 1, A starts at 0; passes give 1, 2 and 3, each
                    // jumping back with A + 3 set, and 4 falls through.
                    if (step > 0 ? idx <= limit : idx >= limit) {
                        f.line += (i >>> 14) - 131071;
                        v[a + 3] = d;
                    }
                    break;
                }
                case 32: { // FORPREP
                    Double init = toNumber(v[a]);
                    Double limit = toNumber(v[a + 1]);
                    Double step = toNumber(v[a + 2]);
                    if (init == null) {
                        throw new ScriptException("'for' initial value must be a number");
                    }
                    if (limit == null) {
                        throw new ScriptException("'for' limit must be a number");
                    }
                    if (step == null) {
                        throw new ScriptException("'for' step must be a number");
                    }
                    v[a + 1] = limit;
                    v[a + 2] = step;
                    // One step is taken off so the first FORLOOP lands on the initial value.
                    v[a] = new Double(init.doubleValue() - step.doubleValue());
                    f.line += (i >>> 14) - 131071;
                    break;
                }
                case 33: { // TFORLOOP
                    int cb = a + 3;
                    v[cb + 2] = v[a + 2];
                    v[cb + 1] = v[a + 1];
                    v[cb] = v[a];
                    // The top is set just above the two arguments so the callee sees exactly two.
                    st.setValueCount(cb + 3);
                    Object fn = st.values[cb];
                    if (fn instanceof Closure) {
                        enter(st, (Closure) fn, cb, 2, false, false);
                        continue frames;
                    } else if (fn instanceof NativeFunction) {
                        int n = callNative(st, (NativeFunction) fn, cb, 2);
                        afterCall(st, f, cb, n);
                    } else {
                        throw new ScriptException("attempt to call " + typeName(fn) + " value");
                    }
                    break;
                }
                case 34: { // SETLIST
                    // B = 0 takes values up to the top; C = 0 means the batch number is the next
                    // code word, which is then skipped.
                    int n = b != 0 ? b : st.valueCount - a - 1;
                    if (c == 0) {
                        c = code[f.line++];
                    }
                    ScriptObject t = (ScriptObject) v[a];
                    // With C 2 and three values, the keys are 51, 52 and 53.
                    int offset = (c - 1) * FIELDS_PER_FLUSH;
                    if (t instanceof TableValue) {
                        // The array part takes exactly the listed values, so # counts them all.
                        ((TableValue) t).resizeArray(offset + n);
                    }
                    for (int j = 1; j <= n; j++) {
                        t.put(ScriptContext.fromLong(offset + j), v[a + j]);
                    }
                    if (b == 0) {
                        // After consuming values up to the top, the top goes back to the frame's
                        // register range.
                        st.setValueCount(base + p.maxStackSize);
                    }
                    break;
                }
                case 35: // CLOSE
                    st.closeUpvalues(a);
                    break;
                case 36: { // CLOSURE
                    // Each upvalue is described by one following word: opcode 0 (MOVE) shares
                    // register B of this frame through findUpvalue, and any other reuses this
                    // closure's upvalue B.
                    Prototype np = p.children[i >>> 14];
                    // The new closure shares the enclosing closure's scope for its globals.
                    Closure nc = new Closure(np, cl.scope);
                    for (int j = 0; j < np.numUpvalues; j++) {
                        int pi = code[f.line++];
                        int pb = (pi >>> 23) & 0x1FF;
                        if ((pi & 0x3F) == 0) {
                            nc.upvalues[j] = st.findUpvalue(base + pb);
                        } else {
                            nc.upvalues[j] = cl.upvalues[pb];
                        }
                    }
                    v[a] = nc;
                    break;
                }
                case 37: { // VARARG
                    // The extras sit just below base, where enter left them; fewer arguments than
                    // parameters gives none.
                    int nvar = f.argCount - p.numParams;
                    if (nvar < 0) {
                        nvar = 0;
                    }
                    int src = base - nvar;
                    if (b == 0) {
                        // B = 0 copies all extras and leaves the top after them; otherwise B - 1
                        // registers are filled, padded with nil.
                        st.setValueCount(a + nvar);
                        st.copyValues(src, a, nvar);
                    } else {
                        for (int j = 0; j < b - 1; j++) {
                            v[a + j] = j < nvar ? v[src + j] : null;
                        }
                    }
                    break;
                }
                default:
                    throw new ScriptException("bad instruction " + (i & 0x3F));
                }
            }
        }
    }

    // Returns n values at slot a from frame f. True when f was entered from Java, so the loop
    // ends; otherwise the caller's call instruction is finished.
    private static boolean doReturn(ExecutionStack st, CallFrame f, int a, int n) {
        int rslot = f.returnSlot;
        boolean fromJava = f.fromJava;
        // Upvalues are closed before the frame is popped and its slots reused by the caller.
        st.closeUpvalues(f.base);
        st.copyValues(a, rslot, n);
        st.pop();
        if (fromJava) {
            // For a Java caller, the top is left just past the results so invoke can count them.
            st.setValueCount(rslot + n);
            return true;
        }
        // Otherwise the caller's CALL or TFORLOOP is finished with the results now at rslot.
        afterCall(st, st.topFrame(), rslot, n);
        return false;
    }

    static boolean isFalse(Object o) {
        // Only nil and false are false, so 0 and the empty string count as true.
        return o == null || o == Boolean.FALSE || (o instanceof Boolean && !((Boolean) o).booleanValue());
    }

    // A number for a Double, another Number or a numeric string; else null.
    static Double toNumber(Object o) {
        if (o instanceof Double) {
            return (Double) o;
        }
        if (o instanceof Number) {
            return new Double(((Number) o).doubleValue());
        }
        if (o instanceof String) {
            // Surrounding whitespace is trimmed, so " 12 " gives 12.0.
            String s = ((String) o).trim();
            if (s.length() == 0) {
                return null;
            }
            try {
                if (s.startsWith("0x") || s.startsWith("0X")) {
                    // A 0x prefix is read as a hex integer, so "0x1F" gives 31.0.
                    return new Double(Long.parseLong(s.substring(2), 16));
                }
                for (int j = 0; j < s.length(); j++) {
                    // Only digits, signs, dots and exponent letters pass, so words such as "NaN"
                    // give null rather than a number.
                    if ("0123456789+-.eE".indexOf(s.charAt(j)) < 0) {
                        return null;
                    }
                }
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Object arith(int op, Object l, Object r) {
        Double dl = toNumber(l);
        Double dr = toNumber(r);
        if (dl == null || dr == null) {
            // The message names the operand that failed, checking the left one first.
            throw new ScriptException("attempt to perform arithmetic on " + typeName(dl == null ? l : r) + " value");
        }
        double x = dl.doubleValue();
        double y = dr.doubleValue();
        switch (op) {
        case 12:
            return new Double(x + y);
        case 13:
            return new Double(x - y);
        case 14:
            return new Double(x * y);
        case 15:
            return new Double(x / y);
        case 16:
            // Floored modulo takes the sign of the divisor: -5 % 3 is -5 - (-2 * 3) = 1.
            return new Double(x - Math.floor(x / y) * y);
        default:
            // Only POW, opcode 17, reaches this default from execute.
            return new Double(Math.pow(x, y));
        }
    }

    static boolean equalValues(Object l, Object r) {
        // Numbers compare by double value, so two distinct Number objects holding 1 are equal.
        if (l instanceof Number && r instanceof Number) {
            return ((Number) l).doubleValue() == ((Number) r).doubleValue();
        }
        if (l == r) {
            return true;
        }
        // Strings and booleans compare by content; tables and functions compare only by identity,
        // through the check above.
        if (l instanceof String || l instanceof Boolean) {
            return l.equals(r);
        }
        return false;
    }

    private static boolean lessThan(Object l, Object r, boolean orEqual) {
        if (l instanceof Number && r instanceof Number) {
            double x = ((Number) l).doubleValue();
            double y = ((Number) r).doubleValue();
            return orEqual ? x <= y : x < y;
        }
        if (l instanceof String && r instanceof String) {
            // compareTo orders strings by their UTF-16 char values.
            int cmp = ((String) l).compareTo((String) r);
            return orEqual ? cmp <= 0 : cmp < 0;
        }
        String tl = typeName(l);
        String tr = typeName(r);
        if (tl.equals(tr)) {
            // substring(2) drops the leading "a ", giving messages such as "attempt to compare two
            // table values".
            throw new ScriptException("attempt to compare two " + tl.substring(2) + " values");
        }
        throw new ScriptException("attempt to compare " + tl.substring(2) + " with " + tr.substring(2));
    }

    private static Object index(Object o, Object key) {
        if (o instanceof ScriptObject) {
            return ((ScriptObject) o).get(key);
        }
        throw new ScriptException("attempt to index " + typeName(o) + " value");
    }

    private static void setIndex(Object o, Object key, Object val) {
        if (o instanceof ScriptObject) {
            ((ScriptObject) o).put(key, val);
            return;
        }
        throw new ScriptException("attempt to index " + typeName(o) + " value");
    }

    // "a nil", "a number", ... as in the error messages.
    private static String typeName(Object o) {
        if (o == null) {
            return "a nil";
        } else if (o instanceof Boolean) {
            return "a boolean";
        } else if (o instanceof Number) {
            return "a number";
        } else if (o instanceof String) {
            return "a string";
        } else if (o instanceof ScriptObject) {
            return "a table";
        } else if (o instanceof Closure || o instanceof NativeFunction) {
            return "a function";
        }
        return "a userdata";
    }

    // A number as text, as "%.14g" writes it (integral values without a fraction).
    static String numberToString(double d) {
        // Integral values below 1e14 in magnitude print as integers, so 3.0 gives "3".
        if (d == (long) d && Math.abs(d) < 1e14) {
            return Long.toString((long) d);
        }
        if (Double.isNaN(d)) {
            return "nan";
        }
        if (Double.isInfinite(d)) {
            return d > 0 ? "inf" : "-inf";
        }
        // The digits of Double.toString are gathered without the dot and exp becomes the decimal
        // exponent of the first digit: "123.5" gives digits 1235 and exp 2, and "1.2E-4" gives 12
        // and -4.
        String s = Double.toString(Math.abs(d));
        int exp = 0;
        int e = s.indexOf('E');
        if (e >= 0) {
            exp = Integer.parseInt(s.substring(e + 1));
            s = s.substring(0, e);
        }
        int dot = s.indexOf('.');
        StringBuffer digits = new StringBuffer(s.substring(0, dot) + s.substring(dot + 1));
        exp += dot - 1;
        // Leading zeros are dropped: 0.5 gives digits 05 and exp 0, which become 5 and -1.
        while (digits.length() > 1 && digits.charAt(0) == '0') {
            digits.deleteCharAt(0);
            exp--;
        }
        // Digits past fourteen are rounded half up on the fifteenth; a carry through all nines
        // adds a leading 1 and raises exp, so 99999999999999.5 prints as "1e+14".
        if (digits.length() > 14) {
            boolean up = digits.charAt(14) >= '5';
            digits.setLength(14);
            for (int j = 13; up && j >= 0; j--) {
                char ch = digits.charAt(j);
                if (ch == '9') {
                    digits.setCharAt(j, '0');
                } else {
                    digits.setCharAt(j, (char) (ch + 1));
                    up = false;
                }
            }
            if (up) {
                digits.insert(0, '1');
                digits.setLength(14);
                exp++;
            }
        }
        int len = digits.length();
        // Trailing zeros are trimmed, so at least one digit always stays.
        while (len > 1 && digits.charAt(len - 1) == '0') {
            len--;
        }
        digits.setLength(len);
        StringBuffer out = new StringBuffer();
        if (d < 0) {
            out.append('-');
        }
        // Exponent form is used below 1e-4 or from 1e14 up, with at least two exponent digits:
        // 0.000012 gives "1.2e-05".
        if (exp < -4 || exp >= 14) {
            out.append(digits.charAt(0));
            if (len > 1) {
                out.append('.').append(digits.toString().substring(1));
            }
            out.append(exp < 0 ? "e-" : "e+");
            int ax = Math.abs(exp);
            if (ax < 10) {
                out.append('0');
            }
            out.append(ax);
        } else if (exp >= 0) {
            // Digits are written up to the units place, padded with zeros, and any rest follows
            // the dot: 1235 with exp 2 gives "123.5".
            for (int j = 0; j <= exp; j++) {
                out.append(j < len ? digits.charAt(j) : '0');
            }
            if (len > exp + 1) {
                out.append('.').append(digits.toString().substring(exp + 1));
            }
        } else {
            // A negative exponent adds -exp - 1 zeros after "0.", so digits 5 with exp -3 give
            // "0.005".
            out.append("0.");
            for (int j = -1; j > exp; j--) {
                out.append('0');
            }
            out.append(digits.toString());
        }
        return out.toString();
    }
}
