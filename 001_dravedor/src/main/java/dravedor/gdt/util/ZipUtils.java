/*
 * Wraps the framework ZipUtil for the plugin and converts files to paths or arrays. The map form
 * keeps a target folder for each group of files, and the list form puts every file at the archive
 * root by using the empty folder key.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.tools.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 插件的压缩包工具
 */
public final class ZipUtils {

	/**
	 * 解压压缩包到目录下
	 */
	public static void unZipFiles(File zipFile, File dir) throws IOException {
		ZipUtil.unZipFiles(zipFile.getPath(), dir.getPath());
	}

	/**
	 * 打包：键为包内目录（""为包的根），值为放在该目录下的文件（目录连同其下内容）
	 */
	public static void zipFiles(File zipFile, Map<String, Collection<File>> files) throws IOException {
		ZipUtil.zipFiles(zipFile, files);
	}

	/**
	 * 打包：文件放在包的根下
	 */
	public static void zipFiles(File zipFile, List<File> files) throws IOException {
		ZipUtil.zipFiles(zipFile, "", files.toArray(new File[0]));
	}
}
