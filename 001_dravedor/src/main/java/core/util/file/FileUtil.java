/*
 * Removes a directory tree by delegating to Apache Commons IO FileUtils.deleteDirectory.
 */
package core.util.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具
 */
public final class FileUtil {

	/**
	 * 删除目录及其下全部内容，目录不存在时什么也不做
	 */
	public static void deleteDirectory(File dir) throws IOException {
		FileUtils.deleteDirectory(dir);
	}
}
