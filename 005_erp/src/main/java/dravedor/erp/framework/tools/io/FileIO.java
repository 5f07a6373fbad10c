/*
 * Wraps everyday file operations on path strings. save and load turn an IOException into an
 * ERPException, so save only ever returns true. delete, rename and xDeleteFolder instead log a
 * warning and return false, and they treat a missing source as success.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

public final class FileIO {
	private static Logger log = Logger.getLogger(FileIO.class);

	/**
	 * 以UTF-8保存文本文件，目录不存在时创建
	 *
	 * @return 是否保存成功
	 */
	public static boolean save(String path, String content) {
		try {
			// writeStringToFile creates any missing parent folders before writing.
			FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存文件【%s】错误", path), e);
		}
	}

	/**
	 * 以UTF-8读取文本文件
	 */
	public static String load(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取文件【%s】错误", path), e);
		}
	}

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * 删除文件，文件不存在时视为成功
	 *
	 * @return 文件是否已不存在
	 */
	public static boolean delete(String path) {
		File file = new File(path);
		// Short-circuit: a missing file returns true without a delete attempt, and a false is
		// returned only when delete itself fails.
		if (!file.exists() || file.delete()) {
			return true;
		}
		log.warn(String.format("删除文件【%s】失败", path));
		return false;
	}

	/**
	 * 重命名（移动）文件，目标目录不存在时创建；源文件不存在或与目标相同时不做处理
	 *
	 * @return 是否成功
	 */
	public static boolean rename(String sourcePath, String targetPath) {
		File source = new File(sourcePath);
		File target = new File(targetPath);
		// Only identical absolute path strings count as the same file; when they match, the call
		// returns true without touching the disk.
		if (!source.exists() || source.getAbsolutePath().equals(target.getAbsolutePath())) {
			return true;
		}
		try {
			// Parent folders of the target are created first, since Files.move does not create
			// them.
			target.getAbsoluteFile().getParentFile().mkdirs();
			// REPLACE_EXISTING overwrites a target file that is already there instead of failing.
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			log.warn(String.format("文件【%s】重命名为【%s】失败", sourcePath, targetPath), e);
			return false;
		}
	}

	/**
	 * @return 目录是否存在（不存在时创建）
	 */
	public static boolean findOrCreateFolder(String path) {
		File folder = new File(path);
		// An existing folder returns true without calling mkdirs; a path that exists as a regular
		// file gives false, because mkdirs fails.
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * 删除目录及其内容，目录不存在时视为成功
	 *
	 * @return 目录是否已不存在
	 */
	public static boolean xDeleteFolder(String path) {
		try {
			// deleteDirectory returns quietly when the folder does not exist, which is how a
			// missing folder counts as success.
			FileUtils.deleteDirectory(new File(path));
			return true;
		} catch (IOException e) {
			log.warn(String.format("删除目录【%s】失败", path), e);
			return false;
		}
	}
}
