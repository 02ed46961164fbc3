package unnamed;

/**
 * Passes the name straight to Widget2 and adds nothing else.
 */
abstract class NamedBase extends Widget2
{
	protected NamedBase(String name)
	{
		super(name);
	}
}
