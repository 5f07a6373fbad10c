package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
				if (!target.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("压缩包条目【%s】越出解压目录", entry.getName()));
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					try (InputStream in = zipFile.getInputStream(entry)) {
						FileUtils.copyInputStreamToFile(in, target);
					}
				}
			}
		}
	}
}
