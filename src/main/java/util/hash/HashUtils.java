package util.hash;

public final class HashUtils {

	/**
	 * Compare values of two objects for equality, with support for null values.
	 *
	 * @return the status of the comparison
	 */
	public static boolean areEqual(final Object o1, final Object o2){
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Combine the hash with a second value.
	 *
	 * @return the combined hash
	 */
	public static int combine(final int hash, final int objectValue){
		// Multiplying by 37 makes order count: combine(combine(0, 1), 2) is 39, while
		// combine(combine(0, 2), 1) is 75. Results wrap silently on int overflow.
		return 37 * hash + objectValue;
	}

	/**
	 * Combine the hash with the hash code of an object.
	 *
	 * @param hash initial hash value
	 * @param obj the object to use for hash
	 *
	 * @return the combined hash
	 */
	public static int combineObject(final int hash, final Object obj){
		// A null object contributes 0 to the hash.
		return combine(hash, obj != null ? obj.hashCode() : 0);
	}
}
