/*
 * Packs and unpacks files for the framework. compress turns a string's UTF-8 bytes into an
 * in-memory GZIP byte array, and unZipFiles extracts every entry of a zip into a directory,
 * refusing any entry whose resolved path leaves that directory. The two zipFiles overloads write
 * files and whole directory trees into a new zip under chosen folders. The varargs overload wraps
 * its single base in a one-entry map and defers to the map form, which hands each file to the
 * recursive putEntry.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public final class ZipUtil {

	/**
	 * 以GZIP压缩UTF-8文本
	 */
	public static byte[] compress(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "压缩文本错误", e);
		}
		// The bytes are read only after try-with-resources has closed the GZIP stream, so the GZIP
		// trailer is already in the buffer.
		return out.toByteArray();
	}

	/**
	 * 解压zip文件到目录
	 *
	 * @throws IOException 读取压缩包或写出文件错误
	 */
	public static void unZipFiles(String zipPath, String descDir) throws IOException {
		File destination = new File(descDir);
		try (ZipFile zipFile = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(destination, entry.getName());
				// Canonical paths resolve ".." and links, and the appended separator also rejects
				// a sibling with the same prefix. For example, with destination /data/out, an
				// entry resolving to /data/outside/a fails the check.
				if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("压缩包条目【%s】越出解压目录", entry.getName()));
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					try (InputStream in = zipFile.getInputStream(entry)) {
						// copyInputStreamToFile creates missing parent folders, so a file still
						// extracts when its directory entry comes later or is absent.
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
	}

	/**
	 * 把文件（目录连同其下内容）打成zip包，放在包内的base目录下，base为""时放在包的根下
	 */
	public static void zipFiles(File zipFile, String base, File... files) throws IOException {
		zipFiles(zipFile, Collections.singletonMap(base, Arrays.asList(files)));
	}

	/**
	 * 把文件（目录连同其下内容）打成zip包：键为包内目录（""为包的根），值为放在该目录下的文件
	 */
	public static void zipFiles(File zipFile, Map<String, ? extends Collection<File>> files) throws IOException {
		// The absolute form gives a bare name such as "a.zip" a parent folder that mkdirs can
		// create.
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (Map.Entry<String, ? extends Collection<File>> entry : files.entrySet()) {
				for (File file : entry.getValue()) {
					// An empty key places the file at the root; key "docs" with file report.txt
					// gives the entry "docs/report.txt".
					putEntry(out, entry.getKey().isEmpty() ? file.getName() : entry.getKey() + "/" + file.getName(), file);
				}
			}
		}
	}

	/**
	 * A directory becomes an entry ending in "/" followed by its children, each recursively named
	 * "name/child"; a file's bytes are copied into its own entry.
	 */
	private static void putEntry(ZipOutputStream out, String name, File file) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			for (File child : file.listFiles()) {
				putEntry(out, name + "/" + child.getName(), child);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			FileUtils.copyFile(file, out);
			out.closeEntry();
		}
	}
}
