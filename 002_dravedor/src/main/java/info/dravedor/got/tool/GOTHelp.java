/*
 * Reads and changes the properties of GOT node XML, which are stored as Properties/Property
 * elements with Name and Value children. It also inserts child elements at a position relative to
 * a sibling. It resolves the labels shown for form data sources and table index items through
 * GotXmlDto and GOTFinalValueHelper.
 */
package info.dravedor.got.tool;

import dravedor.gdt.designer.utils.cache.GOTFinalValueHelper;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * GOT节点XML的读写工具：属性保存为Properties/Property/{Name,Value}
 */
public class GOTHelp {

	/**
	 * @return 子元素attr的文本为value的Property，没有时为空列表
	 */
	@SuppressWarnings("unchecked")
	public static List<Element> getPPAttElementList(Element node, String attr, String value) {
		List<Element> list = new ArrayList<Element>();
		Element properties = node == null ? null : node.element("Properties");
		if (properties != null) {
			for (Element property : (List<Element>) properties.elements("Property")) {
				// For example, with attr "Name" and value "Label", this matches a Property whose
				// Name child text is Label. A null value matches Properties that lack that child.
				if (StringUtils.equals(value, property.elementText(attr))) {
					list.add(property);
				}
			}
		}
		return list;
	}

	/**
	 * @return 子元素attr的文本为value的第一个Property，没有时为null
	 */
	public static Element getPPAttElement(Element node, String attr, String value) {
		List<Element> list = getPPAttElementList(node, attr, value);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return 该Property的Value文本，没有该Property时为空串
	 */
	public static String getPPAttValue(Element node, String attr, String value) {
		Element property = getPPAttElement(node, attr, value);
		// A missing Property and a missing Value both give an empty string.
		return property == null || property.elementText("Value") == null ? "" : property.elementText("Value");
	}

	/**
	 * @return 名称为name的Property
	 */
	public static Element getProperty(Element node, String name) {
		return getPPAttElement(node, "Name", name);
	}

	/**
	 * 把节点插在参照节点之后。两个节点中不在parent下的那个是新节点；都在parent下时移动第三个参数
	 */
	public static void insertChildAfter(Element parent, Element node1, Element node2) {
		insertChild(parent, node1, node2, 1);
	}

	/**
	 * 把节点插在参照节点之前。两个节点中不在parent下的那个是新节点；都在parent下时移动第三个参数
	 */
	public static void insertChildBefore(Element parent, Element node1, Element node2) {
		insertChild(parent, node1, node2, 0);
	}

	@SuppressWarnings("unchecked")
	private static void insertChild(Element parent, Element node1, Element node2, int offset) {
		Element ref = node1;
		Element node = node2;
		// Example: insertChildAfter(parent, child, newNode) uses child as the reference and
		// inserts newNode. With the arguments reversed, they are swapped, because only node2 lies
		// under parent. When both are children, node2 is moved relative to node1.
		if (node1.getParent() != parent && node2.getParent() == parent) {
			ref = node2;
			node = node1;
		}
		if (node.getParent() != null) {
			// Detaching first means the reference index is read after the moved node has left the
			// list.
			node.detach();
		}
		List<Element> content = parent.content();
		// content() returns the live node list, which includes text nodes, so offsets count every
		// node, not only elements.
		int index = content.indexOf(ref);
		// If the reference is not found, the node is appended at the end.
		if (index < 0) {
			parent.add(node);
		} else {
			content.add(index + offset, node);
		}
	}

	/**
	 * @return FormDataSource所用表的标签
	 */
	public static String getFormDataSourceLabel(Element formDataSource) {
		Element table = getProperty(formDataSource, "Table");
		// A Table property with no refentityid gives an empty label without a store lookup.
		if (table == null || StringUtils.isBlank(table.attributeValue("refentityid"))) {
			return "";
		}
		Element tableEntity = GotXmlDto.getInstance().getEntity(table.attributeValue("refentityid"));
		return tableEntity == null ? "" : StringUtils.defaultString(GOTFinalValueHelper.getFinalValue(tableEntity, "Label"));
	}

	/**
	 * @return TableIndexItem所指字段的标签
	 */
	public static String getTableIndexItemLabel(Element tableIndexItem) {
		Element field = getProperty(tableIndexItem, "Field");
		if (field == null) {
			return "";
		}
		// ancestor::Table[1] selects the nearest enclosing Table, and the field is matched by the
		// id stored in innerid.
		Element tableField = (Element) tableIndexItem.selectSingleNode(
				String.format("ancestor::Table[1]/TableFields/TableField[@id='%s']", field.attributeValue("innerid")));
		return tableField == null ? "" : StringUtils.defaultString(GOTFinalValueHelper.getFinalValue(tableField, "Label"));
	}
}
