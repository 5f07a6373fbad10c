/*
 * Delegates GZIP compression of text to the framework's ZipUtil class.
 */
package dravedor.designer.utils;

public final class ZipUtil {

	/**
	 * 以GZIP压缩UTF-8文本
	 */
	public static byte[] compress(String text) {
		return dravedor.erp.framework.tools.ZipUtil.compress(text);
	}
}
