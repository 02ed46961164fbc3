package unnamed;

/**
 * Accepts the items that can take the focus.
 */
public final class ItemFilter {
	public final boolean accepts(Item i) {
		return i != null && i.isSelectable();
	}
}
