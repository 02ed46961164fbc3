/*
 * Implements the script library registered as "sys": createLibrary turns the names in
 * functionNames into a method table, and apply dispatches each call by its table index to inline
 * code or a private helper. Each branch checks argument counts with require, reads arguments from
 * the CallFrame and returns what the push helpers return, or 0 when nothing is pushed. The
 * functions cover timing, properties, event listeners, URL and byte conversion, BER decoding,
 * launching tasks through TaskRunner, asynchronous calls through the runtime and string
 * replacement. The order of functionNames must match the case numbers in apply and the lookup in
 * toString.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class SysModule extends VmFunction {

  public static ScriptObject createLibrary(final ScriptContext context) {
    return VmFunction.createMethodTable(context,
        "sys",
        functionNames,
        new SysModule().getClass()
    );
  }

  /**
   * A name's position is its dispatch index, used by apply's switch and by toString; a new name
   * needs a case with the same number.
   */
  private static String functionNames[];
  static {
    // The size must equal the number of names assigned below, 37 here for indices 0 to 36, or the
    // table gets a null slot.
    functionNames = new String[37];
    functionNames[0] = "sleep";
    functionNames[1] = "exit";
    functionNames[2] = "getProperty";
    functionNames[3] = "getSystemProperty";
    functionNames[4] = "systemRequest";
    functionNames[5] = "getTimeMillis";
    functionNames[6] = "addEventListener";
    functionNames[7] = "URLEncode";
    functionNames[8] = "URLDecode";
    functionNames[9] = "BERDecoder";
    functionNames[10] = "strToByteTable";  //把字符串转换为字节表
    functionNames[11] = "numToByteTable";  //对数字转成字节表
    functionNames[12] = "byteTableToStr";  //把字节表转换为字符串
    functionNames[13] = "byteTableToNum";  //把字节表转换为数字
    functionNames[14] = "splitString";     //用指定的分隔字符分割字符串为table
    functionNames[15] = "sendSMS";       //发送短信
    functionNames[16] = "loadJarFile";   //加载数据包中指定的文件
    functionNames[17] = "execTask";      //执行新任务
    functionNames[18] = "getTaskClass";  //获取指定任务的任务类
    functionNames[19] = "getParam";      //获取指定任务的参数
    functionNames[20] = "asynCall";      //异步执行指定函数/文件
    functionNames[21] = "asynPcall";     //异步执行指定函数/文件（受保护模式）
    functionNames[22] = "createPathFinder"; //创建寻路器
    functionNames[23] = "freeData";  //释放内存对象
    functionNames[24] = "freeArray";  //释放内存对象
    functionNames[25] = "setParentTask";  //设置创建任务相关参数
    functionNames[26] = "getParentTask"; //返回创建任务的相关参数
    functionNames[27] = "setGlobalAttribute"; //设置全局属性
    functionNames[28] = "quit";  // 关闭应用程序，退出
    functionNames[29] = "strEncode";     //进行编码转换
    functionNames[30] = "strDecrypt";     //进行解码
    functionNames[31] = "replaceString";     // 替换指定字符串第一个匹配的字
    functionNames[32] = "replaceAllString";     // 替换指定字符串所有匹配的字
    functionNames[33] = "removeEventListener";     // 移除侦听器
    functionNames[34] = "postEvent";     // 发送事件
    functionNames[35] = "createPlayer";     // 外部PLAYER的模块
    functionNames[36] = "getFPS";     // 获取当前的fps
  }

  /**
   * 函数调用
   *
   * @param ctx CallFrame
   * @param len int
   * @return int
   */
  public final int apply(final CallFrame ctx, final int len) {
    // An index with no case falls through to return 0, so the script receives no value.
    switch (getIndex()) {
      case 0: //<html> sys.sleep(long nsecond);
        return doSleep(ctx, len);

      case 1: //<html> sys.exit();
        // exit stops the script runtime at once, whereas quit (index 28) only enqueues a task for
        // TaskRunner.
        ctx.stack.runtime.exit();
        return 0;

      case 2: //<html> sys.getProperty(String key);
        require(len == 1,"[getProperty]Number of Arguments Error.");
        String key = toStringArg(ctx, 0);

        // The key is looked up in the application descriptor through the MIDlet's getAppProperty,
        // and a missing key gives null, which is pushed as is.
        String value = GameMidlet.instance.getAppProperty(key);
        return pushValue(ctx, value);

      case 3: //<html> sys.getSystemProperty(String key); 获取系统参数，如 microedition.encoding
        require(len == 1,"[getSystemProperty]Number of Arguments Error.");
        String key2 = toStringArg(ctx, 0);

        // Unlike getProperty this goes through GameMidlet.getProperty, the same helper strDecrypt
        // uses to read its key.
        String value2 = GameMidlet.getProperty(key2);
        return pushValue(ctx, value2);

      case 4: //<html> sys.systemRequest(String uri);
        return doSystemRequest(ctx);

      case 5: //<html> sys.getTimeMillis();
        // The millisecond clock is pushed as a double, the numeric form used for script numbers
        // here.
        return pushDouble(ctx, System.currentTimeMillis());

      case 6: //<html> sys.addEventListener(String eventType,function callback)
          require(len >= 2,"[addEventListener]Number of Arguments Error.");

          String eventName = VmFunction.toStringArg(ctx, 0);
          Object arg = VmFunction.toObject(ctx, 1);
          // The second argument must be a script function; anything else fails before a listener
          // is registered.
          VmFunction.require(arg instanceof Closure,"Callback parameter must be a Closure");

          ActionCallbackListener listener = new ActionCallbackListener(ctx.stack.runtime, (Closure) arg);
          // The handler is registered under the event name, and removeEventListener (index 33)
          // removes it by that same name.
          ctx.stack.runtime.setHandler(eventName, listener);

          return 0;

      case 7: //<html> sys.URLEncode(String content);
        return encodeUrl(ctx, len);

      case 8: //<html> sys.URLDecode(String content);
        return decodeUrl(ctx, len);

      case 9: //<html> sys.BERDecoder([DataInputStream stream]));
        return decodeBerStream(ctx, len);

      case 10: //<html> sys.strToByteTable(String content);
        require(len >= 1,"strToByte requires at least 1 parameter");
        // getBytes uses the platform default encoding, the same one byteTableToStr (index 12)
        // decodes with, so the two round-trip on one device.
        return pushByteArray(ctx, toStringArg(ctx, 0).getBytes());

      case 11: //<html> sys.numToByteTable(number num);
        return encodeNumber(ctx, len);

      case 12: //<html> sys.byteTableToStr(byteTable Table);
        require(len >= 1,"byteToStr requires at least 1 parameter");
        byte[] bytes = toByteArray(toScriptObject(ctx, 0));
        return pushValue(ctx, new String(bytes));

      case 13: //<html> sys.byteTableToNum(byteTable Table);
        return decodeNumber(ctx, len);

      case 14: //<html> sys.splitString(String text,String delimiter);
        return splitToTable(ctx, len);

      case 15: //<html> sys.sendSMS(String number,String subject,callBack);
        return sendSms(ctx, len);

      case 16: //<html> sys.loadJarFile(String fileName);
         return loadFileFromPackage(ctx, len);

      case 17: //<html> sys.execTask(String taskId,String taskname,params...);
         return execTask(ctx, len);

      case 18: //<html> sys.getTaskClass(String taskname);
        require(len == 1,"getTaskClass requires at taskname");
        String targetName = toStringArg(ctx, 0);
        String className = ResourceCache.getInstance().getClassName(targetName);
        return pushValue(ctx,className);

      case 19: //<html> sys.getParam(String key);
        require(len == 1,"Key is mandatory for [getParam]");
        String parmKey = toStringArg(ctx, 0);

        // Looks the key up in the runtime's task parameters and pushes the result, which may be
        // null.
        Object parmValue = ctx.stack.runtime.getParam(parmKey);
        return pushValue(ctx,parmValue);

      case 20: //<html> sys.asynCall(Closure/String param);
         return asyncCall(ctx, len);

      case 21: //<html> sys.asynPcall(Closure/String param);
         return asynProtectedCall(ctx, len);

      case 22: //<html> sys.createPathFinder(ScriptTable array);
         return createPathFinder(ctx, len);

      case 23: //<html> sys.freeData(var);
         return freeData(ctx, len);

      case 24: //<html> sys.freeArray(array);
         return freeArray(ctx);

      case 25: //<html> sys.setParentTask(taskName, key1, value1,...);
        return setParentTask(ctx, len);

      case 26: //<html> sys.getParentTask();
         Hashtable parmMap = new Hashtable();
         ctx.stack.runtime.fillParams(parmMap);
         // getParentTask reads back the entries filled under "parentIntent" and "parentParam" and
         // pushes two values, the task name and the parameters as a table, summing both push
         // results.
         String taskName = ((String) parmMap.get("parentIntent"));
         Hashtable taskParmMap = (Hashtable) parmMap.get("parentParam");
         return pushValue(ctx, taskName) + pushValue(ctx, VmFunction.toTable(taskParmMap));

      case 27: //<html> sys.setProperty(sting key, sting property);
         require(len == 2, "sys.setProperty(String key, String value)");
         String proKey = VmFunction.toStringArg(ctx, 0);
         String proValue = VmFunction.toStringArg(ctx, 1);

         // Both key and value are converted to strings before being stored with putProperty.
         GameMidlet.putProperty(proKey, proValue);

         return 0;
      case 28: //<html> sys.quit();
           // The quit request is enqueued as a task with id "quit" rather than carried out here.
           Cacheable quitTask = new Cacheable("quit");
           TaskRunner.getInstance().enqueue(quitTask);
           return 0;

      case 29: //<html> sys.strEncode(String text,String charset);
        return strEncode(ctx, len);

      case 30: //<html> sys.strDecrypt(String text);
        return strDecrypt(ctx, len);

      case 31: //<html> sys.replaceString(String text, String target, String replacement);
        require(len == 3,"splitString arguments should be:text, target, replacement");
        String text = toStringArg(ctx, 0);
        String target = toStringArg(ctx, 1);
        String replacement = toStringArg(ctx, 2);

        String output = StringUtils.replaceFirst(text, target, replacement);
        return pushValue(ctx,output);

      case 32: //<html> sys.replaceAllString(String text, String target, String replacement);
        require(len == 3,"splitString arguments should be:text, target, replacement");
        String text2 = toStringArg(ctx, 0);
        String target2 = toStringArg(ctx, 1);
        String replacement2 = toStringArg(ctx, 2);

        String output2 = StringUtils.replaceAll(text2, target2, replacement2);
        return pushValue(ctx,output2);

      case 33: //<html> sys.removeEventListener(String eventType);
        require(len > 0,"Number of Arguments Error.");

        String eventName2 = VmFunction.toStringArg(ctx, 0);

        ctx.stack.runtime.removeListener(eventName2);

        return 0;

      case 34: //<html> sys.postEvent(String listenerId, var eventInfo);
        require(len >= 2,"Number of Arguments Error.");

        String listenerId = VmFunction.toStringArg(ctx, 0);
        Object eventInfo = VmFunction.toObject(ctx, 1);

        // eventInfo is cast to a script table and converted to a property bundle, which is sent as
        // the only element of the argument list.
        PropertyBundle pm = TableConverter.toPropertyMap((ScriptObject) eventInfo);

        NamedList args = new NamedList();
        args.addElement(pm);
        EventDispatcher.getInstance().post(listenerId, args);
        return 0;

      case 35: //<html> sys.createPlayer([String uri,String type]);
        // The argument count chooses the player factory: none, a URI, or a URI plus a type; any
        // other count pushes null.
        switch( len) {
          case 0:
            return pushValue(ctx, SoundPlayerBinding.createPlayer(ctx.stack.runtime));
          case 1:
            String url1 = toStringArg(ctx, 0);
            return pushValue(ctx,SoundPlayerBinding.createPlayer(ctx.stack.runtime, url1));
          case 2:
            String url2 = toStringArg(ctx, 0);
            String type2 = toStringArg(ctx, 1);
            return pushValue(ctx,SoundPlayerBinding.createPlayer(ctx.stack.runtime,url2,type2));
        }
        return pushNull(ctx);

      case 36: //<html> sys.getFPS();
        return VmFunction.pushInt(ctx, GameMidlet.controller.getFps());

    }
    return 0;
  }

  //<ajs>
  //  sys.sleep(long nsecond);
  //</ajs>
  private final static int doSleep(CallFrame ctx, int len) {
    require(len == 1,"[sleep]Number of Arguments Error.");
    // The argument is a duration in milliseconds; an interrupt or a negative value makes
    // Thread.sleep throw, and that becomes a ScriptException.
    long millis = VmFunction.toLong(ctx,0);
    try {
      Thread.sleep(millis);
    } catch (final Exception e) {
      throw new ScriptException("An error occured when call [sleep]");
    }
    return 0;
  }

  //<ajs>
  //  sys.systemRequest(String uri);
  //</ajs>
  private static int doSystemRequest(final CallFrame ctx) {
    // No argument count is checked here; argument 0 is read as the URI.
    String url = VmFunction.toStringArg(ctx, 0);
    try {
      // Any exception from opening the URL is ignored, and nothing is pushed in either case.
      GameMidlet.openUrl(url);
    } catch (final Exception e) {
    }

    return 0;
  }

  //<ajs>
  //  sys.URLEncode(String content);
  //  sys.URLEncode(String content,String charcode);
  //  将网址参数值进行URL编码.
  //</ajs>
  private static int encodeUrl(CallFrame ctx, int len) {
    require(len == 1 || len == 2,"URLEncoder call parameters set: content"
                 + ", charset");

    String content = toStringArg(ctx, 0);
    String text;
    // With a second argument the text is encoded in that charset, e.g. ("a b", "UTF-8"); otherwise
    // the encoder's default is used.
    if (len >= 2) {
      String charcode = toStringArg(ctx,1);
      text = UrlEncoder.encode(content,charcode);
    } else {
      text = UrlEncoder.encode(content);
    }
    return pushValue(ctx,text);
  }

  //<ajs>
  //  sys.URLDecode(String content);
  //  sys.URLDecode(String content,String charcode);
  //  将网址参数值进行URL解码.
  //</ajs>
  private static int decodeUrl(CallFrame ctx, int len) {
    require(len == 1 || len == 2, "BERDecoder call parameters set: content"
                 + ", charset");

    String content = toStringArg(ctx, 0);
    // One argument uses the default decoder; two use the named charset, and an unsupported charset
    // prints the stack trace and pushes nothing.
    switch (len) {
      case 1:
        String value = UrlDecoder.decode(content);
        return VmFunction.pushValue(ctx, value);

      case 2:
        String charcode = toStringArg(ctx, 1);
        try {
          String result = UrlDecoder.decodeWithCharset(content, charcode);
          return VmFunction.pushValue(ctx, result);

         } catch (UnsupportedEncodingException ex) {
           ex.printStackTrace();
           return 0;
         }
    }

    return 0;
  }

  //<ajs>
  //  sys.BERDecoder([DataInputStream stream]));
  //  将数据按照BER格式进行解码.返回table
  //</ajs>
  private static int decodeBerStream(CallFrame ctx, int len) {
    require(len >= 1, "BERDecoder call parameters set: DataInputStream");

    ScriptObject table = VmFunction.toScriptObject(ctx, 0);
    // Argument 0 must be a table whose "__native_instance" entry holds an InputStream.
    InputStream value = (InputStream) table.get("__native_instance");
    BerDecoder decoder = new BerDecoder();
    InputStream inputValue = value;
    // The optional size argument reads exactly that many bytes, puts a fresh stream over the same
    // bytes back on the table so the script can still read them, and gives the decoder its own
    // second stream; if reading fails, the original stream is parsed instead.
    if (len > 1) {

        int size = VmFunction.toInt(ctx, 1);
        try {
          byte[] data = NetworkUtils.readFully(value, size, null);
          ByteArrayInputStream bis = new ByteArrayInputStream(data);
          value = new DataInputStream(bis);
          table.put("__native_instance", value);

          inputValue = new ByteArrayInputStream(data);
        } catch (Exception ex) {

        }
    }

    // A failed parse pushes nothing, so the script receives no value.
    boolean success = decoder.parse(inputValue);
    if (success) {
      //解析成功,转换为TABLE
      NamedList part = decoder.getRoot();
      Object rtnValue = VmFunction.toTable(part,true);
      return VmFunction.pushValue(ctx, rtnValue);
    }

    return 0;
  }

  //<ajs>
  //  sys.splitString(String text,String delimiter);
  //</ajs>
  private static int splitToTable(CallFrame ctx, int len) {
    require(len == 2,"splitString arguments should be:text, delimiter");

    String text = toStringArg(ctx, 0);
    String delimiter = toStringArg(ctx,1);
    // Each piece i of the split result is stored at key i+1, giving a 1-based table, e.g. "a,b"
    // split on "," gives {1="a", 2="b"}.
    String[] items = StringUtils.split(text,delimiter);

    ScriptObject table = new TableValue();
    for (int i = 0; i < items.length; i++) {
      table.put(ScriptContext.fromLong((long) (i+1)),items[i]);
    }

    return pushValue(ctx,table);
  }

  //<ajs>
  //  sys.sendSMS(String number,String subject,callBack);
  //</ajs>
  private static int sendSms(final CallFrame ctx, int len) {
    require(len >= 2,"sendSMS arguments should be:PHONE NUMBER, TEXT BODY, "
        + "SENT_RESULT_CALLBACK");

    String uri = toStringArg(ctx, 0);
    String content = toStringArg(ctx, 1);

    ContextPair info = null;
    // The third argument is an optional callback, cast to Closure and paired with this frame so
    // the asynchronous send can report its result.
    if (len > 2) {
      Object callBack = VmFunction.toObject(ctx, 2);
      info = new ContextPair(ctx, (Closure) callBack);
    }

    try {
        SmsSender smsSender = new SmsSender(uri);
        // The pushed boolean is what sendAsync returns; any exception becomes a ScriptException
        // carrying its text.
        boolean result = smsSender.sendAsync(content, info);
        return pushBoolean(ctx, result);
    } catch (Exception e) {
        throw new ScriptException("Sending SMS Error:"+e.toString());
    }
  }


  //<ajs>
  //  sys.loadJarFile(String uri);
  //</ajs>
  private final static int loadFileFromPackage(CallFrame ctx, int len) {
    require(len >= 1, "loadFile arguments should specify the file uri");

    String uri = VmFunction.toStringArg(ctx,0);

    InputStream inputStream = null;

    // A null stream pushes nothing; otherwise the stream is wrapped in a DataInputBinding script
    // object.
    if ((inputStream = ctx.stack.runtime.openStream(uri)) != null) {
      return VmFunction.pushValue(ctx,DataInputBinding.create(ctx.stack.runtime, inputStream));
    }

    return 0;
  }

  //<ajs>
  //  sys.execTask(String taskId,String taskName, String taskType, String mode, params...);
  //</ajs>
  private final static int execTask(CallFrame ctx, int len) {
    require(len >= 3,"execTask requires at lease 3 arguments: taskId, "
        + "taskType, execMode, arguments1, arguments2, ...");

    String taskId = toStringArg(ctx, 0);
    String taskName = toStringArg(ctx,1);
    String taskType = toStringArg(ctx,2);
    // The mode is read from argument 3.
    String mode = toStringArg(ctx,3);

    // 获得执行模式
    byte execMode = 0;

    if("overlay".equalsIgnoreCase(mode)) {
      execMode = 1;
    } else if("compatible".equalsIgnoreCase(mode)) {
      execMode = 2;
    } else if("subexclusive".equalsIgnoreCase(mode)) {
      execMode = 3;
    }


    Class execTask = null;
    try {
      // taskName must be a fully qualified class name that Class.forName can load; otherwise the
      // call fails with a ScriptException.
      execTask = Class.forName(taskName);
    } catch (final ClassNotFoundException e) {
      throw new ScriptException("Execution dose not defined yet:"+taskName);
    }

    Cacheable task = new Cacheable(taskId, execTask, execMode);
    if(taskType != null) {
      task.getParams().putString("taskType", taskType);
    }

    if(len > 4) {
      // Arguments from index 4 are read as key/value pairs, and i < len-1 keeps i+1 in range, e.g.
      // with len 7 only the pair at 4 and 5 is stored and argument 6 is dropped.
      for (int i = 4; i < len-1; i+=2) {
        String id = toStringArg(ctx,i);
        String value = toStringArg(ctx,i+1);
        task.getParams().putString(id, value);
      }

    }
    TaskRunner.getInstance().enqueue(task);

    // true is pushed once the task has been enqueued.
    return VmFunction.pushBoolean(ctx, true);
  }

  //<ajs>
  //  sys.numToByteTable(num);
  //</ajs>
  private static int encodeNumber(final CallFrame ctx, int len) {
    require(len >= 1,"numToByte requires at least 1 parameter");

    double number = toDouble(ctx, 0);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dStream = new DataOutputStream(bos);
    try {
      // writeDouble produces 8 big-endian bytes, the layout byteTableToNum reads back with
      // readDouble.
      dStream.writeDouble(number);

      byte[] buffer = bos.toByteArray();
      dStream.close();

      return VmFunction.pushByteArray(ctx, buffer);
    } catch (IOException ex) {
      new ScriptException("numToByte operation failed:"+ex.getMessage());
      return 0;
    }
  }

  //<ajs>
  //  sys.byteTableToNum(byteTable);
  //</ajs>
  private static int decodeNumber(final CallFrame ctx, int len) {
    require(len >= 1,"byteToNum requires at least 1 parameter");

    ScriptObject object = toScriptObject(ctx, 0);

    byte[] buffer = toByteArray(object);

    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
    DataInputStream dStream = new DataInputStream(bis);
    try {
      // readDouble needs at least 8 bytes; fewer cause an EOFException, which becomes a
      // ScriptException, and bytes beyond the eighth are ignored.
      double number = dStream.readDouble();
      dStream.close();
      return VmFunction.pushDouble(ctx, number);
    } catch (IOException ex) {
      throw new ScriptException("byteToNum failed:"+ex.getMessage());
    }
  }

  //<ajs>
  //  sys.asynCall(Closure/String funcName,args...);
  //</ajs>
  private static int asyncCall(CallFrame ctx, int len) {
    require(len >= 1, "asynCall(filename/function)");

    Object filename = toObject(ctx, 0);

    Hashtable taskMap = new Hashtable();
    // A string names a file to run and a Closure is a function; any other type sets neither key.
    if(filename instanceof String) {
      taskMap.put("asynFile", filename);
    } else if(filename instanceof Closure) {
      taskMap.put("asynFunc", filename);
    }

    // 参数
    if(len > 1) {
      // Each argument keeps its call position in the key, e.g. "asynArgu2"; null arguments are
      // skipped, leaving gaps instead of shifting later ones down.
      for(int i = 1; i < len; i++) {
        Object parm = toObject(ctx, i);
        if(parm != null) {
          taskMap.put("asynArgu" + i, parm);
        }
      }
    }

    ctx.stack.runtime.startAsync(taskMap);

    return 0;
  }

  //<ajs>
  //  sys.asynPcall(Closure/String funcName,args...);
  //</ajs>
  private static int asynProtectedCall(CallFrame ctx, int len) {
    require(len >= 1, "asynCall(filename/function)");

    Object filename = toObject(ctx, 0);

    Hashtable taskMap = new Hashtable();
    if(filename instanceof String) {
      taskMap.put("asynFile", filename);
    } else if(filename instanceof Closure) {
      taskMap.put("asynFunc", filename);
    }

    // The "asynProt" flag is the only entry that differs from asynCall, and it marks the task as a
    // protected call.
    taskMap.put("asynProt", "true");

    // 参数
    if(len > 1) {
      for(int i = 1; i < len; i++) {
        Object parm = toObject(ctx, i);
        if(parm != null) {
          taskMap.put("asynArgu" + i, parm);
        }
      }
    }

    ctx.stack.runtime.startAsync(taskMap);

    return 0;
  }

  //<ajs>
  //  sys.createPathFinder(ScriptTable array);
  //</ajs>
  private static int createPathFinder(CallFrame ctx, int len) {
    require(len == 1,"createPathfinder(int[ROW][COL] mapArray)");

    ScriptObject table = toScriptObject(ctx, 0);
    // The row count comes from table.size(), and rows are read from keys 1 to that count, so the
    // table must use contiguous 1-based keys, each row a byte table.
    int rows = table.size();

    byte[][] mapArray = new byte[rows][];
    for(int i = 0; i < rows; i++) {
      ScriptObject rowTable = (ScriptObject) table.get(ScriptContext.fromLong((long) (i+1)));
      mapArray[i] = toByteArray(rowTable);
    }

    ScriptObject pathFinder = PathFinder.create(ctx.stack.runtime, mapArray);

    return pushValue(ctx, pathFinder);
  }

  //<ajs>
  //  sys.freeData(var);
  //</ajs>
  private static int freeData(CallFrame ctx, int len) {
    ScriptContext context = ctx.stack.runtime;
    Object value = toObject(ctx, 0);
    // Passes the value and the runtime's globals to removeMatchingEntries and pushes the count it
    // returns.
    int count = TableConverter.removeMatchingEntries(null, context.globals, value, 0);

    return pushInt(ctx, count);
  }

  //<ajs>
  //  sys.freeArray(array);
  //</ajs>
  private static int freeArray(CallFrame ctx) {
    ScriptObject array = toScriptObject(ctx, 0);
    ScriptContext context = ctx.stack.runtime;
    int count = 0;

    Object index = null;
    // nextKey walks the table starting from null until it returns null, and the counts for every
    // value are summed.
    while((index = array.nextKey(index)) != null) {
      Object value = array.get(index);
      count += TableConverter.removeMatchingEntries(null, context.globals, value, 0);
    }

    while((index = array.nextKey(index)) != null) {
      Object value = array.get(index);
      count += TableConverter.removeMatchingEntries(null, context.globals, value, 0);
    }

    return pushInt(ctx, count);
  }


  //<ajs>
  //  sys.setParentTask(taskName,key,value,...);
  //</ajs>
  private static int setParentTask(CallFrame ctx, int len) {
    String taskName = toStringArg(ctx, 0);
    Hashtable parmMap = new Hashtable();
    // Arguments after the task name are read as key/value pairs, e.g. (name, "a", 1, "b", 2)
    // stores a=1 and b=2.
    for(int i = 1; i < len; i = i + 2) {
      Object key = toObject(ctx, i);
      Object value = toObject(ctx, i+1);

      parmMap.put(key, value);
    }

    ctx.stack.runtime.setParentTask(taskName, parmMap);

    return 0;
  }

  //<ajs>
  //  sys.strEncode(String text,String charset);
  //</ajs>
  private static int strEncode(CallFrame ctx, int len) {
    require(len == 2,"sys.strEncode(String text, String encode)");
    String text = toStringArg(ctx, 0);
    String charset = toStringArg(ctx,1);

    String value = null;
    try {
      // The text's bytes in the default encoding are reinterpreted as the named charset instead of
      // being converted from it; an unsupported charset reports an error and pushes nothing.
      value = new String(text.getBytes(), charset);
    } catch (UnsupportedEncodingException ex) {
      vmLib.error("transfer encoding error:"+ex.toString());
      return 0;
    }

    return pushValue(ctx, value);
  }

  //<ajs>
  //  sys.strDecrypt(String text);
  //</ajs>
  private static int strDecrypt(CallFrame ctx, int len) {
    require(len >= 1,"sys.strDecrypt(String text)");
    String text = toStringArg(ctx, 0);
    byte[] buffer = null;
    try {
      // The decoded bytes are XORed with the characters of the "qk-sessionid" property in a cycle,
      // so byte i uses key[i % keys.length], e.g. with a 3-character key byte 4 uses key[1].
      buffer = TextCodec.decode(text);

      String sessionId = GameMidlet.getProperty("qk-sessionid");
      char[] keys = sessionId.toCharArray();

      for (int i=0; i<buffer.length; i++) {
        int n = i % keys.length;
        buffer[i] = (byte) (buffer[i] ^ keys[n]);
      }
      // The result is built from the bytes with the platform default encoding.
      text = new String(buffer);
    } catch (IOException ex) {
      vmLib.error("decrypt error:"+ex.toString());
      return 0;
    }

    return pushValue(ctx, text);
  }

  public final String toString() {
    // The name is looked up by the current index, e.g. index 5 gives "sys.getTimeMillis".
    return "sys." + functionNames[getIndex()];
  }
}
