/*
 * Runs a singleton background poller that POSTs to "keepalive/index" under the "Lannetra-Host-Url"
 * property and passes returned events to handlers registered with EventDispatcher. start launches
 * the polling thread only while state is 0, and run loops until it finds state 0 at its top,
 * adding 1000 ms per one-second wait. A request goes out once that count reaches the send
 * interval, the poller is not paused and no other HTTP connection is open. Every state change goes
 * through setState, which reports it to the listener. pause stops both the count and sending, and
 * reloadConfig resumes them with a freshly read interval.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class KeepAlivePoller implements Runnable
{
	/**
	 * Created once in the static block below, so getInstance never returns null.
	 */
	private static final KeepAlivePoller instance;

	private SessionKeeper listener;
	private long sendIntervalMs;
	/**
	 * 0 means stopped, 1 means a request is in flight and 2 means waiting between polls; each
	 * value is passed to listener.onAlarm.
	 */
	private byte state;
	/**
	 * Milliseconds since the last send attempt; it only grows while not paused.
	 */
	private long elapsedMs;
	private boolean paused;

	private KeepAlivePoller() {
		GameMidlet.instance.getAppProperty("qk-DelayPolling");
		this.paused = false;
	}

	static {
		Logger.getLogger("Polling");
		instance = new KeepAlivePoller();
	}

	/**
	 * The text is the interval in seconds, so "30" gives 30000 ms. When a thread is already
	 * running, nothing changes and true is still returned.
	 */
	public final boolean start(final String text) {
        if (this.state == 0) {
			setState((byte) 2);
			setSendInterval(text);
			new Thread(this).start();
		}
		return true;
	}
    
	public static KeepAlivePoller getInstance() {
		return KeepAlivePoller.instance;
	}

	public final void setListener(final SessionKeeper listener) {
		synchronized (this) {
			this.listener = listener;
		}
	}
    
	/**
	 * With state 0, run's loop stops when it next checks its condition after a wait.
	 */
	public final boolean reset() {
		synchronized (this) {
			this.sendIntervalMs = 0;
			this.elapsedMs = 0L;
			setState((byte) 0);
			this.paused = false;
		}
		return true;
	}

	public final void pause() {
		synchronized (this) {
			this.paused = true;
		}
	}

	/**
	 * A missing or blank "qk-sendtime" keeps the current interval; "15" gives 15000 ms. Resetting
	 * the count makes the next send wait a full interval.
	 */
	public final void reloadConfig() {
		synchronized (this) {
			elapsedMs = 0;
			paused = false;
			final String sendTime = GameMidlet.getProperty("qk-sendtime");
			if (sendTime != null && sendTime.trim().length() != 0) {
                final int i = Integer.parseInt(sendTime) * 1000;
                if (sendIntervalMs != i) {
                    sendIntervalMs = i;
                }
			}
		}
	}

	/**
	 * Long.parseLong throws NumberFormatException for null or non-numeric text. Inside run, that
	 * exception goes to the outer catch.
	 */
	private void setSendInterval(final String seconds) {
		this.sendIntervalMs = Long.parseLong(seconds) * 1000;
		this.elapsedMs = 0L;
	}

	public final void run() {
		// Kept across polls and sent back as the "qk-lasteventid" request header.
		String lastEventId = null;
		while (this.state != 0) {
			try {
				// With a 30000 ms interval this is true after 30 unpaused one-second ticks.
				if (this.elapsedMs >= this.sendIntervalMs && !this.paused) {	
					final int connectionCount = HttpConnectionManager.getInstance().getConnectionCount();
					// Other open connections postpone the poll by restarting the count.
					final boolean busy = connectionCount > 0;
					if (busy) {
						this.elapsedMs = 0L;
					}
					if (!busy) {
						setState((byte) 1);
						HttpConnection httpConnection = null;
						int responseCode = 0;
						final String url = NetworkUtils.joinPath(GameMidlet.getProperty("Lannetra-Host-Url"), "keepalive/index");
						try {
							(httpConnection = UrlOpener.open(url, Connector.READ_WRITE, true)).setPersistent(true);
							httpConnection.setRequestMethod("POST");
							if (lastEventId != null) {
								httpConnection.setRequestProperty("qk-lasteventid", lastEventId);
							}
							responseCode = httpConnection.getResponseCode();
						}
						catch (Exception ex) {
							// a failed request keeps responseCode unset and only closes the connection
						} finally {
	                        if (responseCode != 1) {
								if (httpConnection != null) {
									httpConnection.close();
								}
							} else {
								try {
								BerDecoder events = null;
								String header;
								// A blank header keeps the previous id.
								if ((header = httpConnection.getHeaderField("qk-lasteventid")) != null && header.trim().length() > 0) {
									lastEventId = header;
								}
								if ((header = httpConnection.getHeaderField("qk-event")) != null) {
	                                // The body is parsed only when the event count is positive; a
	                                // failed parse leaves events null.
	                                int i = Integer.parseInt(header);
									if (i > 0) {
	                                    InputStream inputStream;
	                                    BerDecoder decoder;
										inputStream = httpConnection.openInputStream();
										decoder = new BerDecoder();
										events = (!decoder.parse(inputStream) ? null : decoder);
									}
									if (httpConnection != null) {
										httpConnection.close();
									}
									// Reloads the interval and resets the count after each
									// response that carries an event header.
									setSendInterval(GameMidlet.getProperty("qk-sendtime"));
									if (events != null) {
	                                    i = events.size();
										final Vector<NamedList> matched = new Vector<>(0);
										// Only type-1 children are dispatched; matched gathers
										// those that some handler accepted.
										for (int j = 0; j < i; ++j) {
											switch (events.getType(j)) {
												case 1:
													final NamedList namedList = events.getChild(j);
													if (dispatchEvents(namedList.name, namedList)) {
														matched.addElement(namedList);
														continue;
													}
													continue;
	                                            default:
	                                                continue;
											}
										}
									}
								}
								} finally {
									// Closed also without an event header or when reading it fails; a second close does nothing.
									httpConnection.close();
								}
							}
						}
					}
					
					// Reached after every attempt, whether it was sent, skipped as busy, or
					// failed.
					this.elapsedMs = 0L;
				}
				setState((byte) 2);
				// The wait holds the lock so it can be woken through this monitor. A paused poller
				// keeps looping without advancing the count.
				synchronized (this) {
					if (!this.paused) {
						this.elapsedMs += 1000L;
					}
					this.wait(1000L);
				}
			}
			catch (Exception ex2) {
				// The exception skips the wait and goes straight back to the loop condition.
				continue;
			}
		}
	}

	/**
	 * A Hashtable without "action" dispatches each of its keys as name/key with that key's value.
	 * A Hashtable with "action" dispatches the whole list as name/action; for example "chat" and
	 * "new" give "chat/new". Returns at the first handler that reports true.
	 */
	private boolean dispatchEvents(final String name, final NamedList list) {
		final String prefix = name + "/";
		final Enumeration<Hashtable> elements = list.elements();
		while (elements.hasMoreElements()) {
			final Object element;
			if ((element = elements.nextElement()) instanceof Hashtable) {
				final Hashtable table = (Hashtable) element;
				final Object value;
				if ((value = table.get("action")) == null) {
					final Enumeration<String> keys = table.keys();
					while (keys.hasMoreElements()) {
						final String key = keys.nextElement();
						if (dispatch(prefix + key, (NamedList) table.get(key))) {
							return true;
						}
					}
				}
				else if (dispatch(prefix + value, list)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Delegates to the shared dispatcher and returns its result.
	 */
	public static MessageFilter setHandler(final String id, final MessageFilter filter) {
		return EventDispatcher.getInstance().setHandler(id, filter);
	}

	private static boolean dispatch(final String id, final NamedList list) {
		return EventDispatcher.getInstance().dispatch(id, list);
	}

	/**
	 * The listener is notified even when the value does not change, and once per loop pass for
	 * state 2.
	 */
	private void setState(final byte state) {
		this.state = state;
		if (this.listener != null) {
			this.listener.onAlarm(state);
		}
	}
}
