/*
 * Reads an XML file into a dom4j Document using a SAXReader set to UTF-8. It also writes a
 * Document to a path in dom4j's pretty-print format.
 */
package core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * dom4j读写XML文件
 */
public final class Dom4jUtil {

	public static Document loadDocument(File file) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		return reader.read(file);
	}

	/**
	 * 以UTF-8缩进格式保存
	 */
	public static void saveDocument(String path, Document document) throws IOException {
		// The try-with-resources closes the stream after the flush, even when writing throws.
		try (OutputStream out = new FileOutputStream(path)) {
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(document);
			writer.flush();
		}
	}
}
