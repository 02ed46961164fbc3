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
	public final boolean isValid(Animation saf){
		if (saf == null || !saf.active || !saf.ready) {
			return false;
		}
		return true;
	}
}
