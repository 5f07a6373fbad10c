package dravedor.erp.gotmodel.util;

import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Element;

/**
 * GOT实体XML的读取工具：实体及其子节点带createdLayer、modifiedLayer属性，
 * 属性保存为Properties/Property/{Name,Value}，Property上可带refentityid、refinnerid、innerid
 */
public final class GOTDom4jUtils {

	/**
	 * @return 实体类型的XML文件在GOT目录下的相对路径
	 */
	public static String getEntityTypeRelativePath(EntityType entityType) {
		return switch (entityType) {
		case Enum -> "datadictionary/enums";
		case DataType -> "datadictionary/datatypes";
		case Table -> "datadictionary/tables";
		case Form -> "forms";
		case MenuItem -> "menuitems";
		case Menu -> "menus";
		case Class -> "classes";
		case Report -> "reports";
		};
	}

	public static String getCreatedLayer(Element element) {
		return element.attributeValue("createdLayer");
	}

	public static String getModifiedLayer(Element element) {
		return element.attributeValue("modifiedLayer");
	}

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
	 * @return 属性引用的实体ID，属性不存在时返回null
	 */
	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		return property == null ? null : property.attributeValue("refentityid");
	}
}
