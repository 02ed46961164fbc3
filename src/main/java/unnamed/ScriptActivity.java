package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script-based activity; it 
 * executes the built-in game script
 * 
 */
public final class ScriptActivity extends ViewNode implements
        ValueLookup, Runnable {

    static {
        Logger.getLogger("VM");
    }

    /**
     * The URI of the resource.
     */
    private String url;

    private TaskScheduler timerScheduler;
    /**
     * The resource pack.
     */
    private ResourceLoader resourceLoader;

    private ScriptContext scriptEnv;

    private WidgetManager connector;

    private Thread asyncThread;

    private LoadingScreen statusReporter;

    private Vector apiNames;

    private boolean foreground;

    private int progressMax = 100;

    private int progress = 0;

    private Vector eventUrls = new Vector();

    private MessageQueue asyncQueue;
    /**
     * ctor.
     */
    public ScriptActivity() {
        apiNames = new Vector();
        foreground = true;
    }
    /**
     * get properties,init computer,to get execution state,any exception will not suspend the operation.
     * @param bundle
     */
    protected final void onLoad(final PropertyBundle bundle) {
        super.onLoad(bundle);
        // get the URI of the resource.
        this.url = (String) getAttribute("url");

        if (this.url == null) {
            throw new ScriptException("Missing Resource URL.");
        }

        // determine the feature of this task.
        String taskType = (String) getAttribute("taskType");

        if ((taskType != null)
                && "background"
                        .equalsIgnoreCase(taskType)) {
            foreground = false;
        }
        //
        // finally, check if the task is started
        // as a background task.
        if (foreground) {
            if ((getContext() != null)
                    && (1 == getContext().flags)) {
                foreground = false;
            }
        }

        // create the resource loader.
        resourceLoader = new ResourceLoader(url);

        // create and dispatch the loading screen.
        statusReporter = new LoadingScreen(this, resourceLoader);

        if (foreground) {
            GameMidlet.controller
                    .pushScreen(statusReporter);
        }

        // Initialize the list of module names
        apiNames.addElement("Image");
        apiNames.addElement("Font");
        apiNames.addElement("Sprite");
        apiNames.addElement("Timer");
        apiNames.addElement("gui");
        apiNames.addElement("http");
        apiNames.addElement("sys");
        apiNames.addElement("cache");
        apiNames.addElement("TiledLayer");
        apiNames.addElement("SpriteX");
        apiNames.addElement("LayoutParam");

        // attempt to load the resource handle.
        try {
            resourceLoader.setProgressListener(this);

            // load returns false if the download has either failed or has
            // not yet completed.
            if (!resourceLoader.load(url)) {
                //
                // try getting the textual error message, so we can
                // present it to the user.
                String error;
                if (((error = resourceLoader.getError()) != null)
                        && (error.trim().length() > 0)) {
                    //
                    // if the message mentions EOF, append the
                    // returned body after a delimiter.
                    if (error.indexOf("EOF") != -1) {
                        error = error + "--------";
                        error += new String(resourceLoader.getBuffer());
                    }

                    statusReporter.setMessage(error);
                }

                // inform the status reporter that the load has failed...
                statusReporter
                        .setState(10004);
            }
        } catch (Throwable tb) {
            // if we get an error while we load the resources,
            // such as an OutOfMemoryError, do not rethrow, just
            // tell the status reporter.
            statusReporter
                    .setState(10004);
            return;
        }

        // create all the support objects.
        InputStream handle = null;

        try {
            // 
            // create the script context.
            scriptEnv = new ScriptContext();
            scriptEnv.setResourcePack(resourceLoader);
            scriptEnv.setHost(this);
            scriptEnv.setRenderer(statusReporter.getRenderer());
            scriptEnv.setConnector(getConnector());
            scriptEnv.setActivity(this);
            scriptEnv.setValueLookup(this);
        } catch (Throwable error) {
            statusReporter
                    .setState(10004);

            return;
        }

        // first, try loading main.ks
        Closure chunk = null;

        try {
            try {
                handle = this.resourceLoader.openStream("main.ks");
                chunk = ScriptLoader.load(handle, scriptEnv.globals);

                //
                // check if local binary cache is defined and this resource
                // is a hit, and if so, count up the reference counter.
                if (RmsCache.getInstance().exists(url)) {
                    RmsCache.getInstance().touch(url);
                }
            } catch (Exception error) {
                //
                // main.ks not found... now try the file named after the package
                if (handle != null) {
                    handle.close();
                }

                // 
                // get the name of the package from the url
                // the name of the file is going to be the package name
                // appended with ".ks"
                String filename;

                int beginindex = url.lastIndexOf('/') + 1;
                int endindex = url.lastIndexOf('.');

                filename = url.substring(beginindex, endindex);
                filename += ".ks";

                // now try opening the resource and loading it.
                handle = this.resourceLoader.openStream(filename);
                chunk = ScriptLoader.load(handle, scriptEnv.globals);
            }
        } catch (Throwable error) {
            // get the textual error message, so we can
            // present it to the user.
            String message;

            if (((message = resourceLoader.getError()) != null)
                    && (message.trim().length() > 0)) {
                //
                // if the message mentions EOF, append the
                // returned body after a delimiter.
                if (message.indexOf("EOF") != -1) {
                    message = message + "--------";
                    message += new String(resourceLoader.getBuffer());
                }

                statusReporter.setMessage(message);
            }

            // stop the processing and inform
            // the status reporter that the load has failed...
            statusReporter
                    .setState(10004);

            return;
        } finally {
            // 
            // never leave dangling streams.
            try {
                if (handle != null) {
                    handle.close();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // now try running the script.
        try {
            // make sure all script executions
            // are atomic.
            synchronized (scriptEnv) {
                scriptEnv
                        .call(chunk, null, null, null);
            }

            // 
            // if the activity context is in mode 9,
            // do not continue at this point and
            // simply return.
            if ((getContext() != null)
                    && (getContext().state == 9)) {
                return;
            }

            // get the onCreate closure.
            Closure fn;

            synchronized (scriptEnv) {
                fn = (Closure) scriptEnv
                        .getGlobals().get("onCreate");

                if (fn != null) {
                    // invoke the onCreate function.
                    if ((bundle != null) && (bundle.size() > 0)) {
                        scriptEnv
                                .call(
                                        fn,
                                        BundleFunctions.create(
                                                scriptEnv,
                                                bundle), null,
                                        null);
                    } else {
                        scriptEnv.call(fn,
                                null, null, null);
                    }
                }
            }

            // tell the status reporter that
            // we are done loading the file.
            statusReporter
                    .setState(10002);
        } catch (Throwable error) {
            statusReporter
                    .setState(10004);

        }
    }

    /**
     * Runs the script's onStart handler.
     */
    protected final void onShow() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onStart");

            if (fn != null) {
                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        super.onShow();
    }

    /**
     * Runs the script's onStop handler.
     */
    protected final void onHide() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onStop");

            if (fn != null) {
                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        super.onHide();
    }

    /**
     * Runs the script's onPause handler.
     */
    protected final void onPause() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onPause");

            if (fn != null) {
                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        super.onPause();
    }

    /**
     * Runs the script's onResume handler.
     */
    protected final void onResume() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onResume");

            if (fn != null) {
                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        super.onResume();
    }

    /**
     * Runs the script's onRestart handler.
     */
    protected final void onRestart() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onRestart");

            if (fn != null) {
                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        super.onRestart();
    }

    /**
     * unload widget
     */
    protected synchronized final void onDestroy() {
        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onDestroy");

            if (fn != null) {
                // invoke the onDestroy function.

                scriptEnv
                        .call(fn, null, null, null);
            }
        }

        if (timerScheduler != null) {
            timerScheduler.shutdown();
            timerScheduler = null;
        }

        if (!eventUrls.isEmpty()) {
            Enumeration enu = eventUrls.elements();
            while (enu.hasMoreElements()) {
                String url = (String) enu.nextElement();
                EventDispatcher.getInstance().removeHandler(url);
            }
            eventUrls = null;
        }
        // don't need the resource pack anymore.
        resourceLoader = null;

        // destroy the script.
        scriptEnv.close();
        scriptEnv = null;

        if (asyncQueue != null) {
            asyncQueue.clear();

            synchronized (asyncQueue) {
                asyncQueue.notify();
            }

            asyncQueue = null;
        }

        if (connector != null) {
            connector.clearWidgets();
            connector = null;
        }

        asyncThread = null;

        if (statusReporter != null) {
            statusReporter.initOnce();
            statusReporter = null;
        }

        if (apiNames != null) {
            apiNames.removeAllElements();
            apiNames = null;
        }
        GameMidlet.controller.start();
        super.onDestroy();
    }

    protected final void onError() {
        super.onError();

        // if the rendering thread hasn't been stopped yet,
        // try doing it now.
        if (statusReporter != null) {
            if (statusReporter.getRenderer() != null) {
                statusReporter.getRenderer().clearPanel();

                statusReporter
                        .setState(10004);
                getConnector().clearWidgets();
            }
        }
    }

    protected final void onSaveInstanceState(PropertyBundle bundle) {
        if (bundle == null) {
            return;
        }

        Closure fn;

        synchronized (scriptEnv) {
            fn = (Closure) scriptEnv.getGlobals().get(
                    "onSaveInstanceState");

            // invoke the event with the bundle.
            if (fn != null) {
                scriptEnv.call(
                        fn,
                        BundleFunctions.create(this.scriptEnv,
                                bundle), null, null);
            }
        }
    }

    /**
     * Gets the widget binding.
     * 
     * @return
     */

    private WidgetManager getConnector() {
        if (connector == null) {
            connector = statusReporter.getLayers();
        }

        return connector;
    }

    /**
     * Creates the script library registered under the given module name.
     * 
     * @param context
     * @param name
     * @return
     */
    public final ScriptObject createApi(ScriptContext context, String name) {
        try {
            ScriptObject result;

            switch (this.apiNames.indexOf(name)) {
                // Image:
                case 0:
                    result = ImageProxy.newImage(context);
                    break;

                // Font:
                case 1:
                    result = FontLib.create(context);
                    break;

                // Sprite:
                case 2:
                    result = MidpSpriteBinding
                            .createSprite(context);
                    break;

                // Timer:
                case 3:
                    if (timerScheduler == null) {
                        timerScheduler = new TaskScheduler();
                    }

                    result = TimerBinding.create(context,
                            timerScheduler);
                    break;

                // gui:
                case 4:
                    result = GuiNativeBridge.create(
                            context, getConnector());
                    break;

                // http:
                case 5:
                    result = HttpConnector.create(context);
                    break;

                // sys:
                case 6:
                    result = SysModule.createLibrary(context);
                    break;

                // cache
                case 7:
                    result = CacheBridge.create(context);
                    break;

                // TiledLayer
                case 8:
                    result = TiledLayerBinding
                            .createBinding(context);
                    break;

                // SpriteX:
                case 9:
                    result = SpriteBinding.create(context);
                    break;

                // LayoutParam
                case 10:
                    result = LayoutParams
                            .createLayoutParams(context);
                    break;

                default: {
                    // try looking up in the system properties
                    String entry = "ThirdpartAPI/" + name;
                    String providerClassName = GameMidlet
                            .getProperty(entry);

                    // load the native class
                    if (providerClassName != null) {
                        Class providerClass = Class.forName(providerClassName);

                        if (providerClass != null) {
                            Provider provider = (Provider) providerClass
                                    .newInstance();
                            result = provider.provide();
                            break;
                        }
                    }
                }
                    return null;
            }
            return result;
        } catch (Exception error) {
            // we get here when:
            //
            // we could not locate the class.
            //
            // we could not instantiate the class.
            return null;
        }
    }

    /**
     * @param progress
     */
    public final void setProgress(int progress) {
        this.progress = progress;

        // convert the progress to a percentage of progressMax.
        int percent = (progress * 100) / progressMax;

        // this cannot exceed progressMax...
        percent = Math.min(percent, progressMax);

        statusReporter.setData(new Integer(percent));
    }

    public final int getProgress() {
        return progress;
    }

    /**
     * @param progressMax
     */
    public final void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public final int getProgressMax() {
        return this.progressMax;
    }

    /**
     * @param name
     * @param params
     */
    public final void dispatchCommand(String name, Hashtable params) {
        if ("exit".equals(name)) {
            try {
                finish();
            } catch (Exception error) {
                // ignore
            }
        } else if ("asynCall".equals(name)) {
            // create the message queue if it has
            // been disposed.
            if (asyncQueue == null) {
                asyncQueue = new MessageQueue("ASYN_TASK");

                asyncQueue.enqueue(params);

                asyncThread = new Thread(this);
                asyncThread.start();
            } else {
                asyncQueue.enqueue(params);
            }
        } else if ("setParentTask".equals(name)) {
            String parentIntent = (String) params
                    .get("parentIntent");
            Hashtable parentParam = (Hashtable) params
                    .get("parentParam");
            getContext().setParentTask(parentIntent, parentParam);
        } else if ("getParentTask".equals(name)) {
            CacheEntry context = getContext();
            Object parentIntent = context.link.key;
            context = getContext();
            Object parentParam = context.link.value;
            params.put("parentIntent",
                    parentIntent);
            params.put("parentParam",
                    parentParam);
        } else if ("httptask".equals(name)) {
            params.put("asynHttp", "1");
            if (asyncQueue == null) {
                asyncQueue = new MessageQueue("ASYN_TASK");

                asyncQueue.enqueue(params);

                asyncThread = new Thread(this);
                asyncThread.start();
            } else {
                asyncQueue.enqueue(params);
            }
        } else if ("addEventListener".equals(name)) {
            String url = (String) params
                    .get("eventURL");
            MessageFilter eventHandler = (MessageFilter) params
                    .get("eventHandler");

            EventDispatcher dispatcher = EventDispatcher.getInstance();
            // add an event listener.
            dispatcher.setHandler(url, eventHandler);
            eventUrls.addElement(url);
        } else if ("removeEventListener".equals(name)) {
            String url = (String) params
                    .get("eventURL");
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            // remove an event listener.
            dispatcher.removeHandler(url);
            eventUrls.removeElement(url);
        }
    }

    /**
     * execute a script file. If the context is not initialized yet, a new
     * one is created for it.
     */
    private ScriptContext runScriptFile(ScriptContext scriptContext,
            String file, Object arg1, Object arg2, Object arg3) {
        Object fn = null;
        Closure chunk = null;
        InputStream handle = null;

        // read the chunk from the resource pack.
        try {
            handle = this.resourceLoader.openStream(file);

            if (handle == null) {
                return null;
            }

            if (scriptContext == null) {
                scriptContext = new ScriptContext();
                scriptContext
                        .setResourcePack(this.resourceLoader);
                scriptContext.setHost(this);
                scriptContext.setRenderer(statusReporter
                        .getRenderer());
                scriptContext.setConnector(getConnector());
                scriptContext.setActivity(this);
                scriptContext.setValueLookup(this);
            }

            chunk = ScriptLoader.load(handle,
                    scriptContext.globals);

            //
            // check if local binary cache is defined and this resource
            // is a hit, and if so, count up the reference counter.
            if (RmsCache.getInstance().exists(url)) {
                RmsCache.getInstance().touch(url);
            }

            if ((arg1 != null) && (scriptContext.globals != null)) {
                scriptContext.globals.put("arg1",
                        arg1);
            }

            if ((arg2 != null) && (scriptContext.globals != null)) {
                scriptContext.globals.put("arg2",
                        arg2);
            }

            if ((arg3 != null) && (scriptContext.globals != null)) {
                scriptContext.globals.put("arg3",
                        arg3);
            }

            synchronized (scriptContext) {
                scriptContext.call(chunk, arg1, arg2,
                        arg3);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (handle != null) {
                    handle.close();
                }
            } catch (Exception error) {
            }
        }

        return scriptContext;
    }

    public final void run() {
        ScriptContext scriptContext = null;
        Hashtable asyncTask;
        while ((asyncQueue != null) && (asyncQueue.size() > 0)) {
            asyncTask = (Hashtable) asyncQueue.dequeue();
            Object asyn_arg1;
            Object asyn_arg2;
            Object asyn_arg3;
            Object asyn_prot;
            if (asyncTask != null) {
                asyn_arg1 = asyncTask.get("asynArgu1");
                asyn_arg2 = asyncTask.get("asynArgu2");
                asyn_arg3 = asyncTask.get("asynArgu3");
                asyn_prot = asyncTask.get("asynProt");
                if (asyncTask.containsKey("EventExecute")) {
                    String file = (String) asyncTask.get("asynFile");
                    String function = (String) asyncTask.get("asynFunc");
                    PropertyBundle asyn_bundle;
                    Closure chunk;
                    scriptContext = runScriptFile(scriptContext, file,
                            asyn_arg1, asyn_arg2, asyn_arg3);
                    // a missing or failing file leaves no context and no handler
                    chunk = (scriptContext == null) ? null : (Closure) scriptContext
                            .getGlobals().get(function);
                    if (chunk != null) {
                        ScriptObject table = null;
                        Object event_ID = asyncTask.get("EventID");
                        Object EventName = asyncTask.get("EventName");
                        asyn_bundle = (PropertyBundle) asyncTask
                                .get("EventBundle");
                        if (asyn_bundle.size() > 0) {
                            table = TableConverter
                                    .fromPropertyMap(asyn_bundle);
                        }
                        synchronized (scriptContext) {
                            scriptContext.call(chunk, event_ID, EventName,
                                    table);
                        }
                    }
                } else if (asyncTask.containsKey("asynFile")) {
                    String file = (String) asyncTask.get("asynFile");
                    scriptContext = runScriptFile(scriptContext, file,
                            asyn_arg1, asyn_arg2, asyn_arg3);
                } else if (asyncTask.containsKey("asynFunc")) {
                    Closure chunk = (Closure) asyncTask.get("asynFunc");
                    synchronized (scriptEnv) {
                        if (asyn_prot == null) {
                            scriptEnv.call(chunk, asyn_arg1, asyn_arg2,
                                    asyn_arg3);
                        } else {
                            Object[] argv = new Object[3];
                            argv[0] = asyn_arg1;
                            argv[1] = asyn_arg2;
                            argv[2] = asyn_arg3;
                            scriptEnv.call(chunk, argv);
                        }
                    }
                } else if (asyncTask.containsKey("asynHttp")) {
                    ScriptContext requestContext = (ScriptContext) asyncTask
                            .get("state");
                    performHttpRequest(requestContext,
                            (String) asyncTask
                                    .get("uri"),
                            (Closure) asyncTask
                                    .get("closure"),
                            (Hashtable) asyncTask
                                    .get("headers"),
                            ((Boolean) asyncTask
                                    .get("get"))
                                    .booleanValue(),
                            (byte[]) asyncTask
                                    .get("body"));
                }
            }
        }
        asyncQueue = null;
        asyncThread = null;
    }

    private static void performHttpRequest(ScriptContext context, String uri,
            Closure callback, Hashtable headers, boolean getFlag, byte[] body) {
        HttpConnection connection = null;
        int response = -1;
        byte[] data = null;
        try {
            connection = UrlOpener
                    .open(uri);

            // set the method type of the connection
            if (getFlag == true) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
            }

            // copy the request headers -->(send http request headers)
            NetworkUtils.putEntries(connection, headers);

            // don't need the headers anymore...
            headers.clear();
            OutputStream os = null;

            // if the body has any data...
            if (body != null) {
                // write the data...

                os = connection.openOutputStream();
                os.write(body, 0, body.length);
            }

            // get the response code before closing the output stream.
            response = connection.getResponseCode();

            if (os != null) {
                // close the output stream, ignoring any error.

                try {
                    os.close();
                } catch (Throwable tb) {
                }
            }

            // copy the response headers <--(receive http response headers)
            NetworkUtils.collectEntries(connection, headers, false);

            // if the callback is non-null, then we will
            // process the data. otherwise, there is little
            // reason for the data to be processed...
            if (callback != null) {
                long length = connection.getLength();

                // a length of -1 (none sent, as in a chunked response) reads to the end.
                if (length != 0) {
                    InputStream istream = connection.openInputStream();

                    data = NetworkUtils.readFully(istream,
                            (int) length, null);
                }
            }
        }

        catch (Exception error) {
            return;
        }

        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception error) {
            }
            if (callback != null) {
                Object[] arguments;
                ScriptObject rawTable = null;

                rawTable = VmFunction.toTable(headers);

                if (data == null) {
                    //
                    // no handle was passed into the callback.
                    arguments = new Object[2];

                    arguments[0] = ScriptContext
                            .fromLong(response);
                    arguments[1] = rawTable;
                } else {
                    //
                    // wrap the response data in a data input handle
                    // for the callback.
                    ScriptObject handle;

                    {
                        InputStream istream = new ByteArrayInputStream(
                                data);

                        handle = DataInputBinding.create(
                                context, istream);
                        istream = null;

                        arguments = new Object[4];

                        arguments[0] = ScriptContext
                                .fromLong(response);
                        arguments[1] = rawTable;
                        arguments[2] = handle;
                        arguments[3] = ScriptContext
                                .fromLong(data.length);
                    }
                }

                // invoke the callback handle.
                synchronized (context) {
                    context.call(callback, arguments);
                }
            }
        }
    }
}
