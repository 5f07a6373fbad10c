/*
 * Runs XSLT transforms into files, checks documents against an XSD, and compares element trees.
 * The three public transform overloads only wrap a file path, URL or Reader in a StreamSource.
 * They share one private method that creates the output folder, applies the non-null parameters
 * and writes the result. A failed transform is logged and reported as false, and a missing XSLT or
 * XSD throws. A schema violation is logged as a warning and returns false, while an IOException
 * while reading the schema throws.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * XSLT代码生成、XSD校验与XML内容比较
 */
public final class XMLHelper {
	private static Logger log = Logger.getLogger(XMLHelper.class);

	/**
	 * 以XSLT转换XML文件，输出到文件（目录不存在时创建）
	 *
	 * @param params XSLT参数，值为null的参数不传递
	 * @return 是否转换成功
	 */
	public static boolean transform(URL xslt, String xmlPath, String outPath, Map<String, Object> params) {
		return transform(xslt, new StreamSource(new File(xmlPath)), outPath, params);
	}

	public static boolean transform(URL xslt, URL xml, String outPath, Map<String, Object> params) {
		// The URL string becomes the source's system id, so relative references inside the XML
		// resolve against it.
		return transform(xslt, new StreamSource(xml.toString()), outPath, params);
	}

	public static boolean transform(URL xslt, Reader xml, String outPath, Map<String, Object> params) {
		return transform(xslt, new StreamSource(xml), outPath, params);
	}

	private static boolean transform(URL xslt, Source source, String outPath, Map<String, Object> params) {
		if (xslt == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("生成【%s】的XSLT模板不存在", outPath));
		}
		File outFile = new File(outPath);
		// getAbsoluteFile gives a non-null parent even for a bare file name such as out.java. The
		// result of mkdirs is not checked.
		outFile.getAbsoluteFile().getParentFile().mkdirs();
		try {
			// A new factory and transformer are built on every call. The stylesheet URL serves as
			// its system id, so xsl:include and xsl:import resolve relative to it.
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xslt.toString()));
			if (params != null) {
				// Skipping null values leaves those parameters unset, so the stylesheet's own
				// xsl:param defaults apply to them.
				params.forEach((name, value) -> {
					if (value != null) {
						transformer.setParameter(name, value);
					}
				});
			}
			transformer.transform(source, new StreamResult(outFile));
			return true;
		} catch (TransformerException e) {
			log.error(String.format("XSLT转换错误：%s -> %s", xslt, outPath), e);
			return false;
		}
	}

	/**
	 * 以XSD校验XML文档
	 *
	 * @return 是否符合XSD
	 */
	public static boolean schemaVerify(Document document, URL xsd) {
		if (xsd == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s的XSD不存在", document.getRootElement().getName()));
		}
		try {
			// The document is serialized with asXML and parsed again by the validator, so the
			// check runs on the text form of the tree.
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
					.validate(new StreamSource(new StringReader(document.asXML())));
			return true;
		} catch (SAXException e) {
			// The root element name and its id attribute are logged as context next to the
			// validator's message.
			log.warn(String.format("%s【%s】XSD校验不通过：%s", document.getRootElement().getName(),
					document.getRootElement().attributeValue("id"), e.getMessage()));
			return false;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取XSD【%s】错误", xsd), e);
		}
	}

	/**
	 * 比较两个元素的内容：元素名、属性（不计顺序）、文本（去掉首尾空白）及子元素（按顺序）均相同
	 */
	public static boolean compareContent(Element element, Element other) {
		// The quick checks come first: name, trimmed text and attribute count. Equal counts plus
		// the name-based lookup below mean the attribute sets match regardless of order, so <a
		// x='1' y='2'/> equals <a y='2' x='1'/>.
		if (!element.getName().equals(other.getName()) || !element.getTextTrim().equals(other.getTextTrim())
				|| element.attributeCount() != other.attributeCount()) {
			return false;
		}
		for (Iterator<?> it = element.attributeIterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			// Objects.equals also covers an attribute that other lacks, where attributeValue
			// returns null.
			if (!Objects.equals(attribute.getValue(), other.attributeValue(attribute.getName()))) {
				return false;
			}
		}
		// Only child elements are compared, and in order; other node types count only through
		// getTextTrim on each element.
		List<?> children = element.elements();
		List<?> otherChildren = other.elements();
		if (children.size() != otherChildren.size()) {
			return false;
		}
		for (int i = 0; i < children.size(); i++) {
			// Recursion stops at the first differing descendant, so <a><b/><c/></a> and
			// <a><c/><b/></a> compare as different.
			if (!compareContent((Element) children.get(i), (Element) otherChildren.get(i))) {
				return false;
			}
		}
		return true;
	}
}
