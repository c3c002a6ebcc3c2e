package time;

import java.util.Date;

public class DateUtils {
	/**
	 * Converts the specified date to its Epoch timestamp (in seconds).
	 * 
	 * @param date To convert.
	 */
	public static long toEpochSeconds(Date date) {
		return date.getTime() / 1000;
	}
}
