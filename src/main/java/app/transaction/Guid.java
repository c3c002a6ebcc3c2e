/*
 * Builds and compares keys made of a namespace, an identifier and an optional version, written as
 * namespace_identifier/version. Underscores and slashes are stripped from every part so parse can
 * split the text form back apart. Each versioned instance keeps an unversioned base, which the
 * factory registries use as their lookup key.
 */
package app.transaction;

import app.log.Logger;

public class Guid {
	
	private final String namespace;
	private final String identifier;
	private final String version; 
	
	/**
	 * For a versioned instance, the same namespace and identifier without a version; otherwise the
	 * instance itself.
	 */
	private final Guid base;
	
	/**
	 * Cached on the first toString call; the fields it is built from are final, so it never goes
	 * stale.
	 */
	private String text; 

	private Guid(String namespace, String identifier, String version) {
		this.namespace = stripSeparators(namespace);
		this.identifier = stripSeparators(identifier);
		this.version = stripSeparators(version);
		if(version != null) {
			base = new Guid(namespace, identifier, null);		
		} else {
			base = this;
		}
	}

	/**
	 * Parse a string value to create a GUID instance.
	 * 
	 * @param value  value to be parsed
	 * @return GUID instance
	 */
	public static Guid parse(String value) {
		if(value == null) {
			return null;
		} else { 
			// split off version first
			String[] versionParts = value.split("/");
			String namespace_identifier = versionParts[0];
			String version = (versionParts.length > 1) ? versionParts[1] : null;
			// split off namespace next
			String[] idParts = namespace_identifier.split("_");
			// "a_b_c" splits into three pieces and "a_" into one, since split drops trailing empty
			// strings; both are rejected.
			if(idParts.length != 2) {
				Logger.warn("Invalid GUID string value: " + value);
				return null;		
			} else {
				return new Guid(idParts[0], idParts[1], version);
			}
		}
		
	}

	public boolean matches(Guid other) {
		if(!namespace.equals(other.namespace)) {
			return false;
		}
		if(!identifier.equals(other.identifier)) {
			return false;
		}
		if(version != null) {
			if((other.version == null) || !version.equals(other.version)) {
				return false;
			}
		} else {
			if(other.version != null) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean equals(Object object) {
		if(object instanceof Guid) {
			return matches((Guid)object);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// XORs the same fields that equals compares, so equal instances hash alike.
		int code = namespace.hashCode() ^ identifier.hashCode();
		if(version != null) {
			code ^= version.hashCode();
		}
		return code;
	}
	
	@Override
	public String toString() {
		if(text == null) {
			text = String.format("%s%s%s", namespace, "_", identifier);
			if(version != null) {
				text = String.format("%s%s%s", text, "/", version);
			}
		}
		return text;
	}
	
	
	public static String stripSeparators(String value) {
		if(value == null) {
			return null;
		} else {
			return value.replace("_", "").replace("/", "");
		}
	}
	
	
	public static Guid withVersion(Guid base, String version) {
		if((base == null) || (version == null)) {
			return null;
		} else {
			return new Guid(base.namespace, base.identifier, version);
		}
	}
	
	public static Guid create(String namespace, String identifier) {
		if((namespace == null) || (identifier == null)) {
			return null;
		} else {
			return new Guid(namespace, identifier, null);
		}
	}

	public Guid getBase() {
		return base;
	}

}
