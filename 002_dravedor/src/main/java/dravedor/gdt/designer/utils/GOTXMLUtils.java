/*
 * Builds the XML text of a single FormDataSourceField with dom4j: its Field property refers to a
 * table field through refentityid and refinnerid, and its Fetch property is fixed to true.
 */
package dravedor.gdt.designer.utils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 生成GOT节点的XML片段
 */
public final class GOTXMLUtils {

	private GOTXMLUtils() {
	}

	/**
	 * @return FormDataSourceField节点的XML文本，其Field属性引用表字段（refentityid为表，refinnerid为字段）
	 */
	public static String createFormDataSourceField(String name, String id, String layer, String type, String refEntityId,
			String refInnerId, String value) {
		Element field = DocumentHelper.createElement("FormDataSourceField");
		field.addAttribute("id", id);
		field.addAttribute("name", name);
		field.addAttribute("type", type);
		// createdLayer and modifiedLayer both receive the same layer, so the new node is created
		// and last modified in one layer.
		field.addAttribute("createdLayer", layer);
		field.addAttribute("modifiedLayer", layer);
		Element properties = field.addElement("Properties");
		Element fieldProperty = properties.addElement("Property");
		fieldProperty.addAttribute("refentityid", refEntityId);
		fieldProperty.addAttribute("refinnerid", refInnerId);
		fieldProperty.addElement("Name").setText("Field");
		// value is the Field text, shown alongside the two reference ids.
		fieldProperty.addElement("Value").setText(value);
		Element fetchProperty = properties.addElement("Property");
		fetchProperty.addElement("Name").setText("Fetch");
		fetchProperty.addElement("Value").setText("true");
		// The element was never attached to a document, so asXML returns only the element markup,
		// without an XML declaration.
		return field.asXML();
	}
}
