/*
 * Exposes HTTP connections to scripts as a method table named "http", and dispatches each script
 * call by the member's index in methodNames. Calling open builds a second table with the same
 * names, whose native instance is the connection. The other synchronous members unwrap that
 * instance through asHttp and delegate to it. Most wrappers catch the connection's exceptions,
 * print them and push false, 0 or null instead. asynGet and asynPost copy a script header table, a
 * callback and an optional body into a record that sendRequest queues on the runtime's context.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class HttpConnector extends VmFunction
{
    /**
     * Each name's position must equal its case number in apply, so inserting or reordering a name
     * sends every later member to the wrong case. The error message in apply also reads the member
     * name from here.
     */
    private static final String[] methodNames = {
            "open", "close", "setRequestMethod", "setRequestProperty", "getResponseCode",
            "getResponseMessage",
            "getHeaderField", "getHeaderFieldInt", "getHeaderFieldKey",
            "getLength", "openDataOutputStream", "openDataInputStream", "asynPost", "asynGet"
    };

    /**
     * Builds the top-level script table from methodNames, with this class as the implementation;
     * each connection later gets its own table from open.
     */
    public static ScriptObject create(ScriptContext context)
    {
        return VmFunction.createMethodTable(context, "http", methodNames,
                                            new HttpConnector().getClass());
    }

    /**
     * Runs the member chosen by getIndex. Any Exception that escapes a case, such as a failed
     * Closure cast or a null header value, is replaced by a ScriptException that carries only the
     * member name.
     */
    public final int apply(CallFrame args, int argCount)
    {
        try {
            switch (getIndex()) {
            case 0:
                return open(args, argCount, context);
            case 1:
                return close(args, asHttp(getNativeInstance()));
            case 2:
                return setRequestMethod(args, argCount, asHttp(getNativeInstance()));
            case 3:
                return setRequestProperty(args, argCount, asHttp(getNativeInstance()));
            case 4:
                return getResponseCode(args, asHttp(getNativeInstance()));
            case 5:
                return getResponseMessage(args, asHttp(getNativeInstance()));
            case 6:
                return getHeaderField(args, argCount, asHttp(getNativeInstance()));
            case 7:
                return getHeaderFieldInt(args, argCount, asHttp(getNativeInstance()));
            case 8:
                return getHeaderFieldKey(args, argCount, asHttp(getNativeInstance()));
            case 9:
                // The length is pushed as a double, while the response code goes through pushInt.
                return VmFunction.pushDouble(args,
                                       ((asHttp(getNativeInstance())).getLength()));
            case 10:
                return openDataOutputStream(args, context, asHttp(getNativeInstance()));
            case 11:
                return openDataInputStream(args, context, asHttp(getNativeInstance()));
            case 12:
                return asynPost(args, argCount);
            case 13:
                {
                    VmFunction.require(argCount >= 1,
                                "AsynGet requires: URL, parameterTable, callbackfunction");
                    // Argument 0 is the URL, 1 an optional header table and 2 an optional
                    // callback; anything after index 2 is ignored here.
                    String url = toStringArg(args, 0);
                    Closure callback = null;
                    Hashtable headers = new Hashtable();
                    if (argCount > 1) {
                        ScriptObject o = toScriptObject(args, 1);
                        Object key = null;
                        // Each non-null key handed back by nextKey is copied with its value into
                        // headers, and the first null key ends the loop. Hashtable rejects a null
                        // value, so such an entry throws and is reported through the catch below.
                        do {
                            key = o.nextKey(key);
                            if (key != null) {
                                o.get(key);
                                headers.put(key, o.get(key));
                            }
                        } while (key != null);
                    }
                    if (argCount > 2) {
                        // A value that is not a Closure fails this cast and reaches the script as
                        // the ScriptException from the catch.
                        callback = (Closure)toObject(args, 2);
                    }
                    // The get flag is true and no body is passed, so the record gets no body key.
                    sendRequest(args.stack.runtime, url, callback, headers, true, null);
                }
                break;
            default:
                return 0;
            }
        } catch (Exception e) {
            throw new ScriptException("Error at:" + methodNames[getIndex()]);
        }
        
        return 0;
    }

    /**
     * Accepts 1 to 3 arguments: a URL, then an int mode, then a boolean timeout flag. With two
     * arguments the flag is passed as true, so open(url, m) acts like open(url, m, true). If
     * UrlOpener throws, the trace is printed and the script receives null rather than an error.
     */
    private static int open(CallFrame args, int argCount, ScriptContext context)
    {
        VmFunction.require((argCount >= 1 && argCount <= 3), "Incorrect number of parameters.");
        String name = toStringArg(args, 0);
        int mode = 0;
        boolean timeout = false;
        HttpConnection conn = null;
        try {
            switch (argCount) {
            case 1:
                conn = UrlOpener.open(name);
                break;
            case 2:
                mode = toInt(args, 1);
                conn =
                    UrlOpener.open(name, mode, true);
                break;
            case 3:
                mode = toInt(args, 1);
                timeout = toBoolean(args, 2);
                conn = UrlOpener.
                    open(name, mode, timeout);
                break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (conn != null) {
           // The new table carries the connection itself, which is what getNativeInstance hands to
           // asHttp for later calls on it.
           return VmFunction.pushValue(args,
                                  VmFunction.createMethodTable(context, conn, methodNames, new HttpConnector().getClass()));
        } else
            return VmFunction.pushNull(args);
    }

    /**
     * Guards every connection member: a native instance that is not an HttpConnection, null
     * included, fails the require.
     */
    private static HttpConnection asHttp(Object arg)
    {
        VmFunction.require(arg instanceof HttpConnection, "convert to HTTP ERROR");
        return (HttpConnection)arg;
    }

    private static int close(CallFrame args, HttpConnection conn)
    {
        // Reports the outcome as a boolean instead of throwing; the value is true only if close
        // returned normally.
        boolean ret = false;
        try {
            conn.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushBoolean(args, ret);
    }

    private static int setRequestMethod(CallFrame args, int argCount,
                                 HttpConnection conn)
    {
        VmFunction.require(argCount == 1, "setRequestMethod requires 1 parameter.");
        boolean ret = false;
        try {
            conn.setRequestMethod(toStringArg(args, 0));
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushBoolean(args, ret);
    }

    private static int setRequestProperty(CallFrame args, int argCount,
                                   HttpConnection conn)
    {
        VmFunction.require(argCount == 2, "setRequestProperty requires 2 parameter.");
        boolean ret = false;
        try {
            conn.setRequestProperty(toStringArg(args, 0),
                                    toStringArg(args, 1));
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushBoolean(args, ret);
    }

    private static int getResponseCode(CallFrame args, HttpConnection conn)
    {
        // Stays 0 when the connection throws, and 0 is not an HTTP status code.
        int ret = 0;
        try {
            ret = conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushInt(args, ret);
    }

    private static int getResponseMessage(CallFrame args, HttpConnection conn)
    {
        String ret = null;
        try {
            ret = conn.getResponseMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushValue(args, ret);
    }

    private static int getHeaderField(CallFrame args, int argCount, HttpConnection conn)
    {
        VmFunction.require(argCount == 1, "setRequestProperty requires 1 parameters.");
        String field = toStringArg(args, 0);
        String ret = null;
        try {
            ret = conn.getHeaderField(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushValue(args, ret);
    }

    private static int getHeaderFieldInt(CallFrame args, int argCount, HttpConnection conn)
    {
        VmFunction.require(argCount == 2, "getHeaderFieldInt requires 2 parameters.");
        String key = toStringArg(args, 0);
        int def = toInt(args, 1);
        // If the connection throws, 0 is pushed rather than def.
        int ret = 0;
        try {
            ret = conn.getHeaderFieldInt(key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushInt(args, ret);
    }

    private static int getHeaderFieldKey(CallFrame args, int argCount, HttpConnection conn)
    {
        VmFunction.require(argCount == 1, "getHeaderFieldInt requires 1 parameter.");
        // n is the header index, passed unchanged to the connection; null is pushed if it throws.
        int n = toInt(args, 0);
        String ret = null;
        try {
            ret = conn.getHeaderFieldKey(n);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return VmFunction.pushValue(args, ret);
    }

    private static int openDataOutputStream(CallFrame args, ScriptContext context, HttpConnection conn)
    {
        try {
            // Wraps the raw stream in a script object. On failure null is pushed, so scripts must
            // test the result.
            return VmFunction.pushValue(args, OutputStreamOpener.create(context, conn.openOutputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return VmFunction.pushNull(args);
        }
    }

    private static int openDataInputStream(CallFrame args, ScriptContext context, HttpConnection conn)
    {
        try {
            return VmFunction.pushValue(args, DataInputBinding.create(context, conn.openInputStream()));
        } catch (Exception e) {
            e.printStackTrace();
            return VmFunction.pushNull(args);
        }
    }

    /**
     * Takes the URL, then an optional header table, callback, body and charset name. Headers and
     * the callback are handled as in asynGet. The body is converted to bytes below, and the record
     * is queued with get set to false.
     */
    private static int asynPost(CallFrame args, int argCount)
    {
        VmFunction.require(argCount >= 1, "AsynPost requires: URL, parameterTable, callbackfunction");
        String url = toStringArg(args, 0);
        Closure callback = null;
        Hashtable headers = new Hashtable();
        byte[] body = null;
        if (argCount > 1) {
            ScriptObject o = toScriptObject(args, 1);
            Object key = null;
            do {
                key = o.nextKey(key);
                if (key != null) {
                    o.get(key);
                    headers.put(key, o.get(key));
                }
            } while (key != null);
        }
        if (argCount > 2) {
            callback = (Closure)toObject(args, 2);
        }
        if (argCount > 3) {
            Object o = toObject(args, 3);
            String enc = null;
            if (argCount > 4) {
                enc = toStringArg(args, 4);
            }
            // A String body is encoded with enc when one is given. An unsupported name falls back
            // to the platform default charset, so a bad charset name still sends bytes.
            if (o instanceof String) {
                if (enc != null) {
                    try {
                        body = ((String)o).getBytes(enc);
                    } catch (UnsupportedEncodingException e) {
                        body = ((String)o).getBytes();
                    }
                } else {
                    body = ((String)o).getBytes();
                }
            } else if (o instanceof ScriptObject) {
                // A script object counts as a body only when its native instance is a
                // ByteArrayOutputStream, or a DataStreamWriter whose output stream is one; its
                // bytes are copied at this point. Any other body value leaves body null, so the
                // record has no body key.
                Object nativeObj = ((ScriptObject)o).get("__native_instance");
                if (nativeObj instanceof DataStreamWriter) {
                    nativeObj = ((DataStreamWriter)nativeObj).getOutputStream();
                }
                if (nativeObj instanceof ByteArrayOutputStream) {
                    body = ((ByteArrayOutputStream)nativeObj).toByteArray();
                }
            }
        }
        sendRequest(args.stack.runtime, url, callback, headers, false, body);
        return 0;
    }

    private static void sendRequest(ScriptContext ctx, String uri, 
                                    Closure closure, Hashtable headers,
                                    boolean get, byte[] body) {
        // These keys form the request record read by the context's queue, so renaming one changes
        // what is sent. The closure and body keys are added only when present because Hashtable
        // rejects null values.
        Hashtable table = new Hashtable();
        table.put("state", ctx);
        table.put("uri", uri);
        if (closure != null) {
            table.put("closure", closure);
        }
        table.put("headers", headers);
        // true marks asynGet requests and false marks asynPost ones.
        table.put("get", new Boolean(get));
        if (body != null) {
            table.put("body", body);
        }
        // Only queues the record; no request is sent in this method, and the callback, when
        // present, travels inside the table.
        ctx.enqueueHttpRequest(table);
    }
}
