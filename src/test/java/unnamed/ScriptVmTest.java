/*
 * Runs Lua 5.1 semantics through the script VM: each test compiles source with TestSupport.luac,
 * loads the bytecode with ScriptLoader against the context's globals, and calls the chunk. The
 * protected call returns a status flag followed by results or an error message and trace; run
 * strips a true status and fails the test otherwise. The tests cover closures and upvalues,
 * varargs, tables, loops, coercion, error recovery and header checks, plus native functions that
 * push results onto a CallFrame and may call back into the script.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script VM: Lua sources compiled with luac5.1, loaded with ScriptLoader, run with ScriptContext.
 */
public class ScriptVmTest {

    /** A module reached through ScriptActivity.createApi's "ThirdpartAPI/<name>" fallback. */
    public static class ExtModule implements Provider {
        /**
         * Builds a fresh table each time with one native, twice, that pushes double its first
         * argument.
         */
        public ScriptObject provide() {
            ScriptObject t = new TableValue();
            t.put("twice", new NativeFunction() {
                public int apply(CallFrame frame, int argc) {
                    return frame.pushResult(ScriptContext.fromDouble(2 * ScriptContext.toDouble(frame.arg(0))));
                }
            });
            return t;
        }
    }

    @BeforeClass
    public static void device() {
        // The bindings' statics (Logger) read the MIDlet's properties.
        TestSupport.startEmulator();
    }

    private static Object[] run(ScriptContext ctx, String lua) throws Exception {
        Closure chunk = ScriptLoader.load(new ByteArrayInputStream(TestSupport.luac(lua)), ctx.getGlobals());
        // The protected call form returns the status first, then the results, or the error message
        // and trace when the status is false.
        Object[] r = ctx.call(chunk, null);
        assertEquals("script failed: " + (r.length > 1 ? r[1] : ""), Boolean.TRUE, r[0]);
        Object[] out = new Object[r.length - 1];
        System.arraycopy(r, 1, out, 0, out.length);
        return out;
    }

    private static Object[] run(String lua) throws Exception {
        return run(new ScriptContext(), lua);
    }

    private static Double n(double d) {
        return new Double(d);
    }

    @Test
    public void scriptCallsNativesAndReturnsValues() throws Exception {
        ScriptContext ctx = new ScriptContext();
        // A native that calls back into the script on the same thread (re-entrant call).
        ctx.getGlobals().put("apply", new NativeFunction() {
            public int apply(CallFrame frame, int argc) {
                // The native re-enters the VM on the same thread through the runtime, passing one
                // argument and getting one result.
                Object r = frame.stack.runtime.call(frame.arg(0), frame.arg(1), null, null);
                frame.pushResult(r);
                frame.pushResult("native");
                return 2;
            }
        });
        // The property maps the module name ext to ExtModule's class, so the activity can find it
        // when the script reads the global ext.
        GameMidlet.putProperty("ThirdpartAPI/ext", ExtModule.class.getName());
        ScriptActivity activity = new ScriptActivity();
        ctx.setActivity(activity);
        Object[] r = run(ctx, "local a, b = apply(function(x) return x + 1 end, 41)\n"
                + "return a, b, ext.twice(21), ext == ext");
        assertArrayEquals(new Object[] { n(42), "native", n(42), Boolean.TRUE }, r);
        // The module became a global; the unprotected form returns the first result.
        assertTrue(ctx.getGlobals().get("ext") instanceof ScriptObject);
        Closure chunk = ScriptLoader.load(new ByteArrayInputStream(TestSupport.luac("return ...")), ctx.getGlobals());
        // The form with extra arguments and no status returns only the first result: "return ..."
        // yields "x", "y" and the call gives "x".
        assertEquals("x", ctx.call(chunk, "x", "y", null));
    }

    @Test
    public void closuresShareAndCloseUpvalues() throws Exception {
        Object[] r = run("local function counter()\n"
                + "  local n = 0\n"
                + "  return function() n = n + 1 return n end, function() return n end\n"
                + "end\n"
                + "local inc, get = counter()\n"
                + "inc() inc()\n"
                + "local fs = {}\n"
                + "for i = 1, 3 do fs[i] = function() return i end end\n"
                + "local k, gs = 1, {}\n"
                + "while true do local j = k * 10 gs[k] = function() j = j + 1 return j end\n"
                + "  if k == 2 then break end k = k + 1 end\n"
                + "local function outer() local x = 5 return function() return function() x = x + 1 return x end end end\n"
                + "local mk = outer()\n"
                + "local f1, f2 = mk(), mk()\n"
                + "return get(), fs[1](), fs[3](), gs[1](), gs[1](), gs[2](), f1(), f2()");
        // Each for iteration gets its own i, so fs[1] and fs[3] return 1 and 3; gs[1] keeps j
        // between calls (11, then 12); f1 and f2 share one x, so they give 6 and 7.
        assertArrayEquals(new Object[] { n(2), n(1), n(3), n(11), n(12), n(21), n(6), n(7) }, r);
    }

    @Test
    public void varargsAndMultipleResults() throws Exception {
        Object[] r = run("local function va(...) local x, y = ... return select_n(...), x, y, ... end\n"
                + "function select_n(...) local t = {...} return #t end\n"
                + "local function three() return 1, 2, 3 end\n"
                + "local function tail(...) return va(...) end\n"
                + "local t = {three(), three()}\n"
                + "local u = {three(), (three())}\n"
                + "local function old(...) return arg.n end\n"
                + "return #t, #u, (three()), old(7, 8, 9), tail(4, 5, 6)");
        // {three(), three()} truncates the first call and expands the last to 1,1,2,3, so length
        // 4; parentheses cut a call to one value, so u has 2; arg.n is 3; tail(4,5,6) gives
        // 3,4,5,4,5,6.
        assertArrayEquals(new Object[] { n(4), n(2), n(1), n(3), n(3), n(4), n(5), n(4), n(5), n(6) }, r);
    }

    @Test
    public void tablesArrayHashLengthAndNextKey() throws Exception {
        Object[] r = run("local t = {10, 20, 30, x = 1, [100] = 5}\n"
                + "t[4] = 40 t[1.0] = 11 t['1'] = 's'\n"
                + "local big = {}\n"
                + "for i = 1, 300 do big[i] = i end\n"
                + "big[300] = nil\n"
                + "return t, #t, t[1], t['1'], t[100], #big, {1, nil, 3}");
        TableValue t = (TableValue) r[0];
        // t[1.0] overwrites t[1] while the string '1' is a separate key; clearing big[300] leaves
        // a length of 299.
        assertArrayEquals(new Object[] { n(4), n(11), "s", n(5), n(299) }, new Object[] { r[1], r[2], r[3], r[4], r[5] });
        assertEquals(3, ((ScriptObject) r[6]).size());
        // nextKey walks every key once, also when the walk clears the entry it stands on.
        int count = 0;
        // The keys are 1 to 4, x, 100 and '1', so the walk must count 7 even though each entry is
        // cleared while standing on it.
        for (Object k = t.nextKey(null); k != null; k = t.nextKey(k)) {
            t.put(k, null);
            count++;
        }
        assertEquals(7, count);
        assertEquals(null, t.nextKey(null));
        assertEquals(0, t.size());
    }

    @Test
    public void numericAndGenericForLoops() throws Exception {
        ScriptContext ctx = new ScriptContext();
        ctx.getGlobals().put("next", new NativeFunction() {
            public int apply(CallFrame frame, int argc) {
                ScriptObject t = (ScriptObject) frame.arg(0);
                Object k = t.nextKey(frame.arg(1));
                frame.pushResult(k);
                // At the end of the table only the nil key is pushed; otherwise the value follows
                // and two results are reported.
                return k == null ? 1 : frame.pushResult(t.get(k)) + 1;
            }
        });
        Object[] r = run(ctx, "local s = ''\n"
                + "for i = 10, 1, -4 do s = s .. i .. ',' end\n"
                + "for i = 1, 2, 0.5 do s = s .. i .. ',' end\n"
                + "for i = '1', '2' do s = s .. i .. ';' end\n"
                + "for i = 3, 1 do s = s .. 'never' end\n"
                + "local function iter(t, i) i = i + 1 if t[i] then return i, t[i] end end\n"
                + "for i, v in iter, {'a', 'b'}, 0 do s = s .. i .. v end\n"
                + "local sum = 0\n"
                + "for k, v in next, {1, 2, x = 3, y = 4} do sum = sum + v end\n"
                + "return s, sum");
        // The steps -4 and 0.5 and the string bounds '1' and '2' are all accepted, 3 to 1 never
        // runs, and the pairs-style walk sums 1+2+3+4 = 10.
        assertArrayEquals(new Object[] { "10,6,2,1,1.5,2,1;2;1a2b", n(10) }, r);
    }

    @Test
    public void coercionConcatAndComparison() throws Exception {
        Object[] r = run("local a, b = 7, 3\n"
                + "return '10' + 5, '3' * '4', '0x10' + 0, -'2', 10 .. 20, 1 / 3 .. '', 2^53 .. '', 1e14 .. '',"
                + " a % -b, -a % b, 1 == 1.0, '1' == 1, 'a' < 'b', 'Z' < 'a', 2 <= 2, nil == false");
        // Numbers print with 14 significant digits, so 1/3 and 2^53 are rounded; % takes the sign
        // of the divisor (7 % -3 = -2, -7 % 3 = 2); equality never coerces '1' to 1.
        assertArrayEquals(new Object[] { n(15), n(12), n(16), n(-2), "1020", "0.33333333333333", "9.007199254741e+15",
                "1e+14", n(-2), n(2), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE,
                Boolean.FALSE }, r);
        ScriptContext ctx = new ScriptContext();
        Closure bad = ScriptLoader.load(new ByteArrayInputStream(TestSupport.luac("return 1 < 'x'")), ctx.getGlobals());
        // Comparing a number with a string raises an error, which the protected call returns as
        // status false plus a message.
        Object[] e = ctx.call(bad, null);
        assertEquals(Boolean.FALSE, e[0]);
        assertTrue(String.valueOf(e[1]), String.valueOf(e[1]).indexOf("attempt to compare number with string") >= 0);
    }

    @Test
    public void runtimeErrorGivesMessageAndTrace() throws Exception {
        ScriptContext ctx = new ScriptContext();
        Closure chunk = ScriptLoader.load(new ByteArrayInputStream(TestSupport.luac(
                "local function inner(t)\n  return t.x.y\nend\nlocal function outer(t)\n  local v = inner(t)\n  return v\nend\nlocal r = outer({}) return r")),
                ctx.getGlobals());
        Object[] r = ctx.call(chunk, null);
        assertEquals(Boolean.FALSE, r[0]);
        assertTrue(String.valueOf(r[1]), String.valueOf(r[1]).indexOf("attempt to index a nil value") >= 0);
        String trace = (String) r[2];
        assertTrue(trace, trace.matches("at \\S+\\.lua:2\nat \\S+\\.lua:5\nat \\S+\\.lua:8\n"));
        // The stack is clean again: the next call runs, and the unprotected form throws.
        assertEquals(0, ctx.stack.frameCount);
        Closure ok = ScriptLoader.load(new ByteArrayInputStream(TestSupport.luac("return 1")), ctx.getGlobals());
        assertEquals(n(1), ctx.call(ok, null, null, null));
        try {
            ctx.call(chunk, null, null, null);
            fail("no error");
        } catch (ScriptException expected) {
            // The call form with no status rethrows as ScriptException and must still leave the
            // value stack empty.
            assertEquals(0, ctx.stack.valueCount);
        }
    }

    @Test
    public void chunkWithWrongHeaderIsRejected() throws Exception {
        byte[] chunk = TestSupport.luac("return 1");
        // Byte 4 of a Lua chunk header is the version, 0x51 for 5.1; setting it to 0x52 must make
        // the loader throw IOException.
        chunk[4] = 0x52;
        try {
            ScriptLoader.load(new ByteArrayInputStream(chunk), new TableValue());
            fail("version 0x52 accepted");
        } catch (IOException expected) {
        }
    }
}
