package util.message;

import java.io.Serializable;

import util.hash.Checks;
import util.hash.HashUtils;
import util.model.NamedValue;

/**
 * A simple class encapsulating an attribute name-value pair.
 */
public class NameValuePair implements NamedValue, Cloneable, Serializable {

    private final String name;

    private final String value;

    /**
     * Default Constructor taking a name and a value. The value may be null.
     * @param name The name.
     * @param value The value.
     */
    public NameValuePair(final String name, final String value) {
        super();
        // The name goes through Checks.checkArgument, which equals, hashCode and toString rely on
        // when they dereference it. The value may stay null.
        this.name = Checks.checkArgument(name, "Name");
        this.value = value;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof NameValuePair) {
            // Only a NameValuePair passes the instanceof test, so the cast below is safe and
            // other NamedValue implementations compare unequal.
            final NameValuePair that = (NameValuePair) object;
            // Null values compare equal only to null, through HashUtils.areEqual.
            return this.name.equals(that.name) && HashUtils.areEqual(this.value, that.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines name and value from a seed of 17, so equal pairs give equal hashes.
        int hash = 17;
        hash = HashUtils.combineObject(hash, this.name);
        hash = HashUtils.combineObject(hash, this.value);
        return hash;
    }

    @Override
    public String toString() {
        if (this.value == null) {
            // A null value prints as the bare name, so "a" with null prints "a" and "a" with ""
            // prints "a=".
            return this.name;
        }
        // Exact capacity, name plus "=" plus value, so "ab" and "xyz" reserve 6 chars.
        final int len = this.name.length() + 1 + this.value.length();
        final StringBuilder buffer = new StringBuilder(len);
        buffer.append(this.name);
        buffer.append("=");
        buffer.append(this.value);
        return buffer.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
      // The shallow copy is enough because both fields are final immutable strings.
      return super.clone();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

}
