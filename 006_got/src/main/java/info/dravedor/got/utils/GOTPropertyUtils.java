package info.dravedor.got.utils;

import org.dom4j.Element;

/**
 * GOT实体XML属性读取：属性保存为Properties/Property/{Name,Value}
 */
public final class GOTPropertyUtils {

	/**
	 * @return 名称为propertyName的Property节点，不存在时返回null
	 */
	public static Element getProperty(Element element, String propertyName) {
		for (Object property : element.selectNodes("./Properties/Property")) {
			if (propertyName.equals(((Element) property).elementText("Name"))) {
				return (Element) property;
			}
		}
		return null;
	}

	/**
	 * @return 属性的Value，属性不存在时返回null
	 */
	public static String getPropertyValue(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.elementText("Value");
	}

	/**
	 * @return Property节点上的属性（如refentityid），属性不存在时返回null
	 */
	public static String getPropertyAttributeValue(Element element, String propertyName, String attributeName) {
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.attributeValue(attributeName);
	}
}
