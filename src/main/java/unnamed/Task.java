/*
 * Drives a per-node lifecycle state machine. The node's current state is read from the resource
 * cache entry under its name. The callback matching the event is chosen from that state. The
 * method reports success only when the callback has itself moved entry.state to the target event.
 */
package unnamed;

public final class Task {

	static {
		Logger.getLogger("Task");
	}

	/**
	 * 应用节点事件到指定节点, 状态已切换时返回true.
	 */
	public static boolean applyEvent(ViewNode node, byte event) {
		// A missing entry makes entry.state throw a NullPointerException; the catch below turns it
		// into false.
		CacheEntry entry = ResourceCache.getInstance().get(node.name);
		try {
			// An event equal to the current state returns true at the end of the method without
			// calling any callback.
			if (entry.state != event) {
				switch (entry.state) {
				case 0:
					if (event == 10) {
						// Event 10 always runs onError and returns false, leaving the state as it
						// was.
						node.onError();
						return false;
					}
					if (event == 1) {
						node.onLoad(entry.bundle);
						entry.bundle = null;
						// Success depends on onLoad having set entry.state to 1. Otherwise false
						// is returned, even though the bundle has already been cleared.
						if (entry.state == 1) return true;
					}
					return false;
				case 1:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 2) {
						node.onShow();
						if (entry.state == 2) return true;
					}
					return false;
				case 2:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 3) {
						node.onResume();
						if (entry.state == 3) return true;
					}
					// Only one of these checks can match a given event, so at most one callback
					// runs.
					if (event == 8) {
						node.onHide();
						if (entry.state == 8) return true;
					}
					if (event == 9) {
						node.onDestroy();
						if (entry.state == 9) return true;
					}
					return false;
				case 3:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 5) {
						node.onPause();
						if (entry.state == 5) return true;
					}
					return false;
				case 5:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 3) {
						node.onResume();
						if (entry.state == 3) return true;
					}
					if (event == 7) {
						// A bundle is made for onSaveInstanceState and dropped afterwards if it stayed empty.
						if (entry.bundle == null) {
							entry.bundle = new PropertyBundle();
						}
						node.onSaveInstanceState(entry.bundle);
						if (entry.bundle.size() == 0) {
							entry.bundle = null;
						}
						// Saving state is counted as successful when the state is still 5 after
						// onSaveInstanceState.
						if (entry.state == 5) return true;
					}
					if (event == 8) {
						node.onHide();
						if (entry.state == 8) return true;
					}
					if (event == 9) {
						node.onDestroy();
						if (entry.state == 9) return true;
					}
					return false;
				case 6:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 6) {
						node.onRestart();
						if (entry.state == 6) return true;
					}
					return false;
				case 8:
					if (event == 10) {
						node.onError();
						return false;
					}
					if (event == 6) {
						node.onRestart();
						if (entry.state == 6) return true;
					}
					if (event == 9) {
						node.onDestroy();
						if (entry.state == 9) return true;
					}
					return false;
				case 9:
					// From state 9, any different event returns true without calling a callback.
					break;
				case 10:
					// From state 10 any other event returns true; only event 9 also calls onDestroy.
					if (event == 9) {
						node.onDestroy();
					}
					return true;
				default:
					// A state not listed here rejects every event that differs from it.
					return false;
				}
				return true;
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}
}
