package auth.token;

import java.text.ParseException;

import encoding.Base64Part;

/**
 * An unsecured token.
 */
public class UnsecuredJwt extends Jwt {
	
	private final Header header;

	/**
	 * Creates a new unsecured token from the given parts.
	 *
	 * @param header  The header part. Must not be {@code null}.
	 * @param payload The payload part. Must not be {@code null}.
	 *
	 * @throws ParseException If the header couldn't be parsed.
	 */
	public UnsecuredJwt(final Base64Part header, final Base64Part payload) throws ParseException {
		
		// Init header
		if (header == null) {
			throw new IllegalArgumentException("The first part must not be null");
		}
		
		// Any parse failure is rethrown with an "Invalid unsecured header" prefix and error offset
		// 0, so callers always see the same message shape.
		try {
			this.header = Header.parse(header);
			
		} catch (ParseException e) {
			throw new ParseException("Invalid unsecured header: " + e.getMessage(), 0);
		}
		
		// Init payload
		if (payload == null) {
			throw new IllegalArgumentException("The second part must not be null");
		}
		setPayload(new Payload(payload));
		
		// Only header and payload are given; the third part is passed as null.
		setParts(header, payload, null);
	}
	
}
