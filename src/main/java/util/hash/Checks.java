package util.hash;

/**
 * Argument checks.
 */
public final class Checks {
	private Checks() {
	}

	/**
	 * Returns the argument, or throws an IllegalArgumentException naming it if it is null.
	 */
	public static <T> T checkArgument(final T argument, final String name) {
		if (argument == null) {
			throw new IllegalArgumentException(name + " may not be null");
		}
		return argument;
	}
}
