/*
 * Exposes the RmsCache singleton to scripts as a "cache" table whose functions all dispatch
 * through apply. createMethodTable pairs each name in methodNames with its position, and getIndex
 * selects the matching case, so the array order must stay in step with the switch. Each case
 * checks its argument count with require, reads arguments from the CallFrame, calls the cache and
 * pushes any results, returning what the push helpers return or 0 when nothing is pushed. Binary
 * data crosses to scripts inside tables under "__native_instance", which loadData fills and
 * saveData reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class CacheBridge extends VmFunction {
   /**
    * Position is the case number in apply, for example "loadData" is 4 and "createByteDataOS" is
    * 13.
    */
   private static final String[] methodNames = new String[]{"getVersion", "openCacheList", "closeCacheList", "hasCache", "loadData", "loadStringData", "loadDataIO", "saveData", "saveStringData", "removeAll", "removeData", "removeOldest", "updateDate", "createByteDataOS"};

   public static ScriptObject create(ScriptContext context) {
      return createMethodTable(context, "cache", methodNames, (new CacheBridge()).getClass());
   }

   public final int apply(CallFrame args, int argCount) {
      switch(this.getIndex()) {
      case 0: {
         require(argCount == 1, "[getVersion]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         RecordData entry = RmsCache.getInstance().getEntry(key);
         return pushValue(args, entry.value);
      }
      case 1:
         // Takes no arguments and pushes nothing, as do closeCacheList and removeOldest.
         RmsCache.getInstance().loadIndex();
         return 0;
      case 2:
         RmsCache.getInstance().clear();
         return 0;
      case 3: {
         require(argCount == 1, "[hasCache]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         return pushBoolean(args, RmsCache.getInstance().exists(key));
      }
      case 4: {
         require(argCount == 1, "[loadData]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         // The bytes go back wrapped under "__native_instance", as Image.createImage and saveData
         // read them.
         ScriptObject wrapper = new TableValue();
         wrapper.put("__native_instance", RmsCache.getInstance().load(key));
         return pushValue(args, wrapper);
      }
      case 5: {
         require(argCount == 1, "[loadStringData]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         byte[] data = RmsCache.getInstance().load(key);
         // Decodes with the platform default charset, matching the getBytes call in
         // saveStringData.
         return pushValue(args, new String(data));
      }
      case 6: {
         require(argCount == 1, "[loadData]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         byte[] data = RmsCache.getInstance().load(key);
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         // pushes the stream object followed by its length
         return pushValue(args, DataInputBinding.create(args.stack.runtime, stream)) + pushInt(args, data.length);
      }
      case 7:
         return saveData(args, argCount);
      case 8: {
         require(argCount == 3, "[saveStringData]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         String text = toStringArg(args, 1);
         String version = toStringArg(args, 2);
         byte[] bytes = text.getBytes();
         return pushBoolean(args, RmsCache.getInstance().save(key, bytes, version));
      }
      case 9:
         return removeAllEntries(args, argCount);
      case 10: {
         require(argCount == 1, "[hasCache]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         return pushBoolean(args, RmsCache.getInstance().remove(key));
      }
      case 11:
         RmsCache.getInstance().clearUserEntries();
         return 0;
      case 12: {
         require(argCount == 1, "[updateDate]Number of Arguments Error.");

         String key = toStringArg(args, 0);
         RecordData entry = RmsCache.getInstance().getEntry(key);
         entry.timestamp = System.currentTimeMillis();
         RmsCache.getInstance().saveEntry(entry);
         return 0;
      }
      case 13: {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         // Gives scripts a fresh, empty in-memory output stream to write into before saving.
         return pushValue(args, OutputStreamOpener.create(args.stack.runtime, stream));
      }
      default:
         return 0;
      }
   }

   /**
    * Saves under the key either an in-memory source (key, source, version) or a stream read to a
    * given length (key, stream holder, length, version), and pushes whether RmsCache accepted the
    * data.
    */
   private static int saveData(CallFrame args, int argCount) {
      require(argCount == 3 || argCount == 4, "[saveData]Number of Arguments Error.");

      String key = toStringArg(args, 0);
      ScriptObject source = toScriptObject(args, 1);
      boolean saved = false;
      switch(argCount) {
      case 3: {
         byte[] data = new byte[0];
         Object nativeInstance;
         // A writer wrapper contributes the bytes written to its stream, or an empty array when it
         // has none; any other table is converted by toByteArray.
         if ((nativeInstance = source.get("__native_instance")) instanceof DataStreamWriter) {
            ByteArrayOutputStream output;
            if ((output = (ByteArrayOutputStream)((DataStreamWriter)nativeInstance).getOutputStream()) != null) {
               data = output.toByteArray();
            }
         } else {
            data = toByteArray(source);
         }

         String version = toStringArg(args, 2);
         saved = RmsCache.getInstance().save(key, data, version);
         break;
      }
      case 4: {
         DataInputStream input = (DataInputStream)source.get("__native_instance");
         int length = toInt(args, 2);
         String version = toStringArg(args, 3);

         try {
            // Reads length bytes from the wrapped stream; any failure becomes a ScriptException
            // naming the key and the cause.
            byte[] data = NetworkUtils.readFully(input, length, null);
            saved = RmsCache.getInstance().save(key, data, version);
            // the original stream has been consumed, so hand back a fresh one over the same bytes
            ByteArrayInputStream copy = new ByteArrayInputStream(data);
            source.put("__native_instance", new DataInputStream(copy));
            break;
         } catch (Exception e) {
            throw new ScriptException(new StringBuffer().append("caching data error:").append(key).append(" -> ").append(e.toString()).toString());
         }
      }
      default:
         break;
      }

      return pushBoolean(args, saved);
   }

   private static int removeAllEntries(CallFrame args, int argCount) {
      // With no keys this clears user entries just as removeOldest does; otherwise each argument
      // is a key passed to RmsCache.removeAll.
      if (argCount == 0) {
         RmsCache.getInstance().clearUserEntries();
      } else {
         for(int index = 0; index < argCount; ++index) {
            String key = toStringArg(args, index);
            RmsCache.getInstance().removeAll(key);
         }
      }

      return 0;
   }
}
