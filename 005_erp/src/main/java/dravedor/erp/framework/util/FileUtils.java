package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 文件工具，在commons-io的基础上增加XML读取和框架临时目录
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
	private static File tempDirectory;

	/**
	 * 框架临时目录，未设置时为系统临时目录
	 */
	public static File getTempDirectory() {
		return tempDirectory != null ? tempDirectory : org.apache.commons.io.FileUtils.getTempDirectory();
	}

	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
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
			return new SAXReader().read(new StringReader(text));
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析XML文本错误", e);
		}
	}
}
