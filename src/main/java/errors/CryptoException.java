package errors;

/**
 * An error of a cryptographic operation (key generation, encryption, decryption).
 */
public class CryptoException extends AppException {
	public CryptoException(String errorCode, String errorMessage, Throwable cause) {
		super(errorCode, errorMessage, cause);
	}
}
