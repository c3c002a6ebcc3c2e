/*
 * Base for key sources. Subclasses name the algorithm, size, transformation, alias and version,
 * and expose the key. Two helpers build a SecretKey, either from raw bytes or by random generation
 * with the subclass's algorithm and size.
 */
package crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import diagnostics.ErrorReporter;
import errors.AppException;
import errors.CryptoException;
import lombok.NonNull;
import lombok.SneakyThrows;

public abstract class SecretKeyProvider {
	/**
	 * Prefixed to the method name to form the location sent to the error reporter.
	 */
	private static final String tag = "b";

	protected abstract int getKeySize();
	
	@NonNull
	protected abstract String getAlgorithm();

	@NonNull
	public abstract String getVersion();

	@NonNull
	public abstract String getAlias();

	@NonNull
	public abstract String getTransformation();

	@NonNull
	public abstract SecretKey getKey() throws CryptoException;

	@NonNull
	protected SecretKey toSecretKey(@NonNull final byte[] rawBytes) {
		// Wraps the bytes as-is under getAlgorithm's name; no size check is made here.
		return new SecretKeySpec(rawBytes, getAlgorithm());
	}

	@NonNull
	@SneakyThrows
	protected SecretKey generateRandomKey() {
		try {
			final KeyGenerator keyGenerator = KeyGenerator.getInstance(getAlgorithm());

			keyGenerator.init(getKeySize(), new SecureRandom());

			return keyGenerator.generateKey();
		} catch (NoSuchAlgorithmException nsae) {
			final AppException e = new CryptoException("no_such_algorithm", nsae.getMessage(), nsae);

			ErrorReporter.report(tag + ":generateRandomKey", e.getErrorMessage(), nsae);

			throw e;
		}
	}
}
