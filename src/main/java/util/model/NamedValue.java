package util.model;

/**
 * A value with a name.
 */
public interface NamedValue {
	String getName();

	String getValue();
}
