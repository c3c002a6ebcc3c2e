package checks;

/**
 * Argument checks.
 */
public final class Preconditions
{
	private Preconditions()
	{
	}

	/**
	 * Returns the reference, or throws a NullPointerException with the message if it is null.
	 */
	public static <T> T checkNotNull(T reference, String message)
	{
		if (reference == null)
		{
			throw new NullPointerException(message);
		}
		return reference;
	}
}
