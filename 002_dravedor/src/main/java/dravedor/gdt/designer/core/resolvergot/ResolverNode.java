/*
 * Wraps the contract Node element for one element name and type, looked up once in ResolverUi at
 * construction. Property and attribute queries scan the matching items by their Name child and
 * return the requested child's text. They return an empty string when the contract, the item or
 * the text is missing. createXML builds a fresh element from the contract, adding defaulted
 * attributes, a type attribute when one was given, a Properties block and copies of any Children.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 一种GOT节点（元素名+type）的合同
 */
public class ResolverNode {

	private final String name;

	private final String type;

	/** 合同中的Node元素，合同中没有该节点时为null */
	private final Element contract;

	public ResolverNode(String name, String type) {
		this.name = name;
		this.type = type;
		this.contract = ResolverUi.getNode(name, type);
	}

	/**
	 * @param propertyName Property的名称
	 * @param attr 合同中该Property的说明项，如Trigger、InnerRef、Items
	 * @return 说明项的文本，没有时为空串
	 */
	public String getPropertyValue(String propertyName, String attr) {
		return getItemValue("Properties/Property", propertyName, attr);
	}

	/**
	 * @param attrName 节点属性名
	 * @param attr 合同中该属性的说明项，如Unique、Value
	 * @return 说明项的文本，没有时为空串
	 */
	public String getAttributeValue(String attrName, String attr) {
		return getItemValue("Attributes/Attribute", attrName, attr);
	}

	/**
	 * @return 可拖放新建到本节点的节点（合同中的Accept）：节点名（各type见该节点的合同），或Inner:路径（实体内该路径的节点）
	 */
	public List<String> getAccepts() {
		List<String> accepts = new ArrayList<String>();
		if (contract != null) {
			// Accept texts come back in document order; the list is empty when there is no
			// contract.
			for (Element accept : (List<Element>) contract.elements("Accept")) {
				accepts.add(accept.getText());
			}
		}
		return accepts;
	}

	/**
	 * @return 按合同新建的节点：属性取缺省值，带全部Property及子节点
	 */
	public Element createXML() {
		if (contract == null) {
			// Unlike the queries, which fall back to empty strings, creating a node needs a
			// contract.
			throw new ERPException(ERPExceptionType.ERROR, String.format("节点合同中没有%s节点（type：%s）", name, type));
		}
		Element node = DocumentHelper.createElement(name);
		for (Element attribute : (List<Element>) contract.selectNodes("Attributes/Attribute")) {
			// A missing Value becomes an empty string, so every attribute listed in the contract
			// appears on the new node.
			node.addAttribute(attribute.elementText("Name"), StringUtils.defaultString(attribute.elementText("Value")));
		}
		// A null or empty type adds no type attribute.
		if (StringUtils.isNotEmpty(type)) {
			node.addAttribute("type", type);
		}
		Element properties = node.addElement("Properties");
		for (Element rProperty : (List<Element>) contract.selectNodes("Properties/Property")) {
			Element property = properties.addElement("Property");
			// Each contract Property's XML attributes are copied as they are, alongside its Name
			// and a Value defaulted to the empty string.
			for (Attribute attribute : (List<Attribute>) rProperty.attributes()) {
				property.addAttribute(attribute.getName(), attribute.getValue());
			}
			property.addElement("Name").setText(rProperty.elementText("Name"));
			property.addElement("Value").setText(StringUtils.defaultString(rProperty.elementText("Value")));
		}
		Element children = contract.element("Children");
		if (children != null) {
			for (Element child : (List<Element>) children.elements()) {
				// createCopy gives detached copies, so adding them does not move elements out of
				// the shared contract document.
				node.add(child.createCopy());
			}
		}
		return node;
	}

	private String getItemValue(String path, String itemName, String attr) {
		if (contract == null) {
			return "";
		}
		for (Element item : (List<Element>) contract.selectNodes(path)) {
			// The first item whose Name matches wins; later duplicates are never read.
			if (itemName.equals(item.elementText("Name"))) {
				return StringUtils.defaultString(item.elementText(attr));
			}
		}
		return "";
	}
}
