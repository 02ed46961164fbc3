package unnamed;

/**
 * 
 * 验证器
 *
 */
public final class Validator{
	/**
	 * Null, inactive or not-ready animations all count as invalid.
	 */
	public final boolean isValid(UiView saf){
		if (saf == null || !saf.isVisible() || !saf.isFocusable()) {
			return false;
		}
		return true;
	}
}
