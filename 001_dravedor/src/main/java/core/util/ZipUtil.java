/*
 * Extracts a zip archive into a directory by passing both file paths to the framework's
 * ZipUtil.unZipFiles.
 */
package core.util;

import java.io.File;
import java.io.IOException;

/**
 * zip解压
 */
public final class ZipUtil {

	/**
	 * 把压缩包的全部条目解压到目录下
	 */
	public static void extractAllFiles(File zip, File dir) throws IOException {
		dravedor.erp.framework.tools.ZipUtil.unZipFiles(zip.getPath(), dir.getPath());
	}
}
