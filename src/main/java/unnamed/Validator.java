package unnamed;

/**
 * 
 * 验证器
 *
 */
public final class Validator{
	/**
	 * Null, invisible or unfocusable views all count as invalid.
	 */
	public final boolean isValid(UiView view){
		if (view == null || !view.isVisible() || !view.isFocusable()) {
			return false;
		}
		return true;
	}
}
