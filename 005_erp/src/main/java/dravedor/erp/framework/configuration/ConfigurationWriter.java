/*
 * Writes a Configuration to disk as pretty-printed, tab-indented XML, with an optional DOCTYPE.
 * Both public methods serialize a copy of the root placed in a new document, so the
 * configuration's own element keeps its current parent. The shared write method creates the parent
 * folders and wraps any IOException in an ERPException that names the file.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 将配置写入XML文件
 */
public class ConfigurationWriter {

	public void writeConfiguration(Configuration configuration, File file) {
		write(DocumentHelper.createDocument(configuration.getRoot().createCopy()), file);
	}

	/**
	 * 写入带DOCTYPE声明的配置文件
	 * 
	 * @param docType {根元素名称, PUBLIC标识, SYSTEM标识}
	 */
	public void writeConfiguration(Configuration configuration, String[] docType, File file) {
		Document document = DocumentHelper.createDocument(configuration.getRoot().createCopy());
		// docType needs at least three entries, in order: root element name, public id and system
		// id.
		document.addDocType(docType[0], docType[1], docType[2]);
		write(document, file);
	}

	private void write(Document document, File file) {
		// getAbsoluteFile gives a non-null parent even for a bare file name, and any missing
		// folders are created before the file is opened.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setIndent("\t");
			format.setPadText(false);
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			// Flushes the writer's buffer before try-with-resources closes the stream, so the
			// whole document reaches the file.
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入配置文件%s错误", file.getAbsolutePath()), e);
		}
	}
}
