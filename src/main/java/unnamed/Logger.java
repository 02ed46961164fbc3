/*
 * Hands out loggers by tag, enabled through the Enable-Logger application property: a value
 * containing "**" enables every tag, otherwise the value is a "|"-separated list of tags. Enabled
 * loggers are cached per tag, and any other tag gets one shared NullSink; because that result is
 * not cached, the property is read again on each such call.
 */
package unnamed;

import java.util.Hashtable;

public class Logger {

	private static final Hashtable loggers = new Hashtable();
	private static NullSink nullLogger = null;
	
	private static Semaphore printLock = new Semaphore();
	
	private String tag;

	public static Logger getLogger(String tag) {
		if (!loggers.containsKey(tag)) {
			String property = GameMidlet.instance.getAppProperty("Enable-Logger");
			if (property != null) {
				if (property.indexOf("**") != -1) {
					loggers.put(tag, new Logger(tag));
					return (Logger) loggers.get(tag);
				}
	
				String[] names = StringUtils.split(property, "|");
				for (int i = 0; i < names.length; ++i) {
					if (names[i].equals(tag)) {
						loggers.put(tag, new Logger(tag));
						return (Logger) loggers.get(tag);
					}
				}
			}
		} else {
			return (Logger) loggers.get(tag);
		}
		
		if (nullLogger == null) {
			nullLogger = new NullSink();
		}
		
		return nullLogger;
	}
	
	private Logger(String tag) {
		this.tag = tag;
	}
	
	protected Logger() {}

	public void error(String message) {
		// The print is made while holding printLock, which every logger shares.
		printLock.acquire();
		System.out.println("[ERR(" + tag + ")] " + StringUtils.timestamp() + ": " + message);
		printLock.release();
	}
}
