/*
 * Null-tolerant blank check that trims a string before testing whether it is empty.
 */
package core.util;

/**
 * 字符串工具
 */
public final class StringUtil {

	/**
	 * @return 为null、空串或只含空白字符时为true
	 */
	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}
}
