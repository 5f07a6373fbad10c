/*
 * Offers a static null-or-empty test; a whitespace-only string counts as non-empty.
 */
package dravedor.designer.utils;

public final class StringUtils {

	/**
	 * @return 字符串是否为null或空串
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
