package unnamed;

/**
 * A pointer decoration to an object instance
 */
public final class ValueBox {

	public ValueBox() {
	}
	public ValueBox(Object data) {
		value = data;
	}

	/**
	 * Public and mutable, so holders can read and replace the wrapped value.
	 */
	public Object value;

}
