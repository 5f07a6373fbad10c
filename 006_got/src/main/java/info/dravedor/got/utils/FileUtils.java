/*
 * Adds to commons-io's FileUtils a parseDocument that parses XML text with dom4j, with external
 * DTD loading and external entities switched off.
 */
package info.dravedor.got.utils;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * 文件工具：commons-io的FileUtils及XML解析
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * 解析XML文本（不加载外部DTD）
	 */
	public static Document parseDocument(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// A parser that does not support one of these features throws, and that is rethrown as
			// DocumentException.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (org.xml.sax.SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}
}
