package unnamed;

/**
 * Accepts the items that can take the focus.
 */
public final class ItemFilter {
	public final boolean accepts(Item item) {
		return item != null && item.isSelectable();
	}
}
