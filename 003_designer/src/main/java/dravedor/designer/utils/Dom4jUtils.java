/*
 * Parses an XML string into a new dom4j document and returns its root element, with external
 * entities and external DTD loading switched off first.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.StringReader;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class Dom4jUtils {

	/**
	 * 解析XML文本（不加载外部实体）
	 *
	 * @return 新文档的根元素
	 */
	public static Element parserElement(String xml) {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// 解析器不支持该特性时按默认设置继续
		}
		try {
			// A parse failure becomes an ERPException whose message contains the full input text.
			return reader.read(new StringReader(xml)).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析XML错误：%s", xml), e);
		}
	}
}
