/*
 * Turns a node's Properties/Property children into a name-to-value map that keeps the document
 * order; a null node or a missing Properties element gives an empty map.
 */
package dravedor.gdt.designer.utils.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 节点属性的对象形式
 */
public class PropertyHelper {

	/**
	 * @return 节点Properties下各Property的Name到Value的映射（按XML中的顺序），节点没有Properties时为空
	 */
	public static Map<String, Object> getPropertiesObject(Element node) {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		Element propertiesElement = node == null ? null : node.element("Properties");
		if (propertiesElement == null) {
			return properties;
		}
		for (Element property : (List<Element>) propertiesElement.elements("Property")) {
			// A repeated Name overwrites the earlier value but keeps its first position; a missing
			// Name or Value gives a null key or value, which LinkedHashMap accepts.
			properties.put(property.elementText("Name"), property.elementText("Value"));
		}
		return properties;
	}
}
