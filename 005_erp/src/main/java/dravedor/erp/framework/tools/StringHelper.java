/*
 * Thin wrappers over Apache Commons Lang string helpers, which accept null input.
 */
package dravedor.erp.framework.tools;

import org.apache.commons.lang.StringUtils;

public final class StringHelper {

	public static String lowerFirst(String value) {
		return StringUtils.uncapitalize(value);
	}

	public static String upperFirst(String value) {
		return StringUtils.capitalize(value);
	}

	public static boolean isBlank(String value) {
		return StringUtils.isBlank(value);
	}

	public static boolean isNotBlank(String value) {
		return StringUtils.isNotBlank(value);
	}

	/**
	 * 数字转为指定长度的字符串，不足时左补0
	 */
	public static String long2str(long value, int length) {
		// long2str(42, 5) gives "00042". A longer value is returned unpadded, e.g. 123456 with
		// length 3. Padding goes before a minus sign, so -5 with length 4 gives "00-5".
		return StringUtils.leftPad(String.valueOf(value), length, '0');
	}
}
