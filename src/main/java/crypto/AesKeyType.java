/*
 * Fixes AES with 256-bit keys and CBC/PKCS5 padding; subclasses still supply alias, version and
 * key.
 */
package crypto;

import android.security.keystore.KeyProperties;

import lombok.NonNull;

public abstract class AesKeyType extends SecretKeyProvider {
	public AesKeyType() {
	}

	@Override
	@NonNull
	public String getTransformation() {
		return "AES/CBC/PKCS5Padding"; //NON-NLS
	}

	@Override
	protected int getKeySize() {
		return 256;
	}
	
	@NonNull
	@Override
	public String getAlgorithm() {
		return KeyProperties.KEY_ALGORITHM_AES;
	}
}
