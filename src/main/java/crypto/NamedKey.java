/*
 * AES key wrapped once from caller-supplied raw bytes and held under a fixed alias, with a
 * constant version string.
 */
package crypto;

import javax.crypto.SecretKey;

import lombok.NonNull;

public class NamedKey extends AesKeyType {
	private final SecretKey key;
	private final String alias;

	public NamedKey(@NonNull final String alias, @NonNull final byte[] rawBytes) {
		super();

		this.alias = alias;
		// The key length comes from rawBytes, not from getKeySize.
		this.key = toSecretKey(rawBytes);
	}

	@NonNull
	@Override
	public String getAlias() {
		return this.alias;
	}

	@NonNull
	@Override
	public SecretKey getKey() {
		return this.key;
	}

	@NonNull
	@Override
	public String getVersion() {
		return "U001";
	}
}
