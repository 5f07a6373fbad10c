/*
 * Reads named properties from entity XML elements. Name and value lookups are passed straight to
 * GOTDom4jUtils, while the attribute lookup adds a null check on top of the property lookup.
 */
package info.dravedor.got.utils;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import org.dom4j.Element;

/**
 * GOT实体XML属性读取：属性保存为Properties/Property/{Name,Value}，读取见{@link GOTDom4jUtils}
 */
public final class GOTPropertyUtils {

	/**
	 * @return 名称为propertyName的Property节点，不存在时返回null
	 */
	public static Element getProperty(Element element, String propertyName) {
		return GOTDom4jUtils.getProperty(element, propertyName);
	}

	/**
	 * @return 属性的Value，属性不存在时返回null
	 */
	public static String getPropertyValue(Element element, String propertyName) {
		return GOTDom4jUtils.getPropertyValue(element, propertyName);
	}

	/**
	 * @return Property节点上的属性（如refentityid），属性不存在时返回null
	 */
	public static String getPropertyAttributeValue(Element element, String propertyName, String attributeName) {
		// When no Property named propertyName exists, null is returned instead of failing on the
		// missing node.
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.attributeValue(attributeName);
	}
}
