/*
 * Formats a date to millisecond text, and returns empty text for null.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTimeUtils {

	/**
	 * 格式化到毫秒：yyyy-MM-dd HH:mm:ss.SSS
	 */
	public static String formatToMillisecond(Date date) {
		if (date == null) {
			return "";
		}
		// SimpleDateFormat instances keep mutable state, so each call builds its own instead of
		// sharing one across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}
}
