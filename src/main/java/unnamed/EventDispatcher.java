/*
 * Sends messages keyed by an id string to a registered MessageFilter. dispatch calls the handler
 * at once on the caller's thread. post queues an {id, data} pair for a worker thread that is
 * started on the first post. The handler table is guarded by this object's lock.
 */
package unnamed;

import java.util.Hashtable;

public final class EventDispatcher implements Runnable {

	private static EventDispatcher instance;

	private Hashtable handlers;
	private Thread worker;
	private MessageQueue queue;

	static {
		Logger.getLogger("obs");
	}

	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}

	public EventDispatcher() {
		handlers = new Hashtable();
		queue = new MessageQueue("obs");
	}

	public final MessageFilter setHandler(String id, MessageFilter filter) {
		synchronized (this) {
			return (MessageFilter)handlers.put(id, filter);
		}
	}

	public final void removeHandler(String uuid) {
		synchronized (this) {
			handlers.remove(uuid);
		}
	}

	private MessageFilter getHandler(String uuid) {
		synchronized (this) {
			return ((MessageFilter)handlers.get(uuid));
		}
	}

	/**
	 * Returns the handler's result, or false when no handler is registered or the handler throws.
	 */
	public final boolean dispatch(String uuid, NamedList change) {
		synchronized (this) {
			try {
				MessageFilter filter = getHandler(uuid);

				if (filter != null) {
					return filter.accept(uuid, change);
				}

				return false;

			} catch (Exception e) {
			}
		}

		return false;
	}

	public final void post(String uuid, NamedList data) {
		synchronized (this) {
			// The worker thread is created only once, on the first post.
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}

			Object[] action = new Object[] { uuid, data };
			queue.enqueue(action);
		}
	}

	/**
	 * Loops while the static instance is set. The handler is looked up at delivery time, so one
	 * removed after posting receives nothing, and exceptions are dropped so the loop keeps
	 * running.
	 */
	public final void run() {
		while (instance != null) {
			try {
				Object[] action =
					(Object[])queue.dequeue();

				if (action != null) {
					String uuid =
						(String)action[0];

					NamedList data =
						(NamedList)action[1];

					MessageFilter filter = getHandler(uuid);

					if (filter != null) {
						filter.accept(uuid, data);
					}
				}

			} catch (Exception e) {
			}
		}
	}

}
