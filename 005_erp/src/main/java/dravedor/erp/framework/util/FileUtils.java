/*
 * Extends commons-io FileUtils, so callers get its static helpers plus dom4j XML reading, parsing
 * and writing, all of which wrap failures in ERPException. It also holds one settable temp
 * directory; getTempDirectory hides the parent's method of the same name, and mkTempDir builds on
 * it.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 文件工具，在commons-io的基础上增加XML读取和框架临时目录
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
	/**
	 * Static and shared by every caller in the JVM; null means the system temp directory is used,
	 * so setting null restores the default.
	 */
	private static File tempDirectory;

	/**
	 * 框架临时目录，未设置时为系统临时目录
	 */
	public static File getTempDirectory() {
		// The parent class is named explicitly because an unqualified call here would call this
		// method again.
		return tempDirectory != null ? tempDirectory : org.apache.commons.io.FileUtils.getTempDirectory();
	}

	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}

	/**
	 * 在框架临时目录下新建一个唯一的目录
	 */
	public static File mkTempDir() {
		// A random UUID name keeps concurrent callers from getting the same folder.
		File dir = new File(getTempDirectory(), UUID.randomUUID().toString());
		dir.mkdirs();
		return dir;
	}

	public static Document readFileToDocument(File file) {
		try {
			SAXReader reader = new SAXReader();
			reader.setEncoding("UTF-8");
			return reader.read(file);
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取XML文件【%s】错误", file), e);
		}
	}

	public static Document parseStringToDocument(String text) {
		try {
			// The input is already characters, so no encoding is set here, unlike
			// readFileToDocument.
			return new SAXReader().read(new StringReader(text));
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析XML文本错误", e);
		}
	}

	/**
	 * 以UTF-8缩进格式保存XML文件，目录不存在时创建
	 */
	public static void writeDocumentToFile(File file, Document document) {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// Pretty-print output indents nested elements, so the saved file does not keep the
			// document's original whitespace.
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存XML文件【%s】错误", file), e);
		}
	}
}
