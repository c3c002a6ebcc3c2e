package util.hash;

/**
 * A readable sequence of characters.
 */
public interface CharSource {
	char charAt(int index);
}
