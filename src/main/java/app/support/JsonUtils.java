package app.support;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
	/**
	 * Returns the string value of a field if it exists, else `null`.
	 * <p>
	 * Unlike {@link JSONObject#optString(String)}, this method returns `null`
	 * instead of an empty string if the field doesn't exist or its value is
	 * `null`.
	 * <p>
	 * The returned string is not trimmed.
	 *
	 * @param json
	 * 		The json object to extract a string from.
	 * @param field
	 * 		The name of the "string" typed field.
	 * @return The string value of the field, or `null`.
	 */
	public static String getStringOrNull(JSONObject json, String field) throws JSONException {
		// isNull is true for a missing key or a JSON null value, so both give null.
		if (json.isNull(field)) {
			return null;
		}
		// getString converts non-string values to text and throws only in cases isNull has
		// excluded.
		return json.getString(field);
	}

	/**
	 * Returns the string value of a field if it exists, else `null`.
	 * <p>
	 * Unlike {@link JSONObject#optString(String)}, this method returns `null`
	 * instead of an empty string if the field doesn't exist or its value is
	 * `null`.
	 * <p>
	 * The returned string is trimmed.
	 *
	 * @param json
	 * 		The json object to extract a string from.
	 * @param field
	 * 		The name of the "string" typed field.
	 * @return The string value of the field, or `null`.
	 */
	public static String getTrimmedString(JSONObject json, String field) throws JSONException {
		String value = getStringOrNull(json, field);
		if (value == null) {
			return null;
		}
		// A value made only of whitespace becomes an empty string, not null.
		return value.trim();
	}
}
