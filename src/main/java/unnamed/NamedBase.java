package unnamed;

/**
 * Passes the name straight to StyledWidget and adds nothing else.
 */
abstract class NamedBase extends StyledWidget
{
	protected NamedBase(String name)
	{
		super(name);
	}
}
