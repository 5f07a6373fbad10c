/*
 * Loads XML files into dom4j documents through the framework FileUtils, which throws ERPException
 * on bad input. It writes them back as UTF-8, logging a warning and returning false on an
 * IOException.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * XML文件的读取与保存
 */
public final class FileIOXML {
	private static Logger log = Logger.getLogger(FileIOXML.class);

	/**
	 * 读取XML文件
	 */
	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}

	/**
	 * 以UTF-8保存XML文件（保留文档原有的空白），目录不存在时创建
	 *
	 * @return 是否保存成功
	 */
	public static boolean saveDocument(String path, Document document) {
		File file = new File(path);
		file.getAbsoluteFile().getParentFile().mkdirs();
		// A default OutputFormat adds no indentation, unlike FileUtils.writeDocumentToFile, which
		// pretty-prints.
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			// The writer is flushed so buffered text reaches the stream before try-with-resources
			// closes it.
			writer.flush();
			return true;
		} catch (IOException e) {
			log.warn(String.format("保存XML文件【%s】错误", path), e);
			return false;
		}
	}
}
