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

	/**
	 * 方案、插件及扩展中的实体ID带命名空间：命名空间.ID
	 */
	public static boolean isNamespaceId(String entityId) {
		return entityId != null && entityId.contains(".");
	}

	/**
	 * @return 实体ID的命名空间（最后一个"."之前的部分），无命名空间时返回null
	 */
	public static String getNamespaceById(String entityId) {
		return isNamespaceId(entityId) ? entityId.substring(0, entityId.lastIndexOf('.')) : null;
	}

	/**
	 * @return 去掉命名空间的简单值（最后一个"."之后的部分）
	 */
	public static String getSimpleValue(String value) {
		return value == null ? null : value.substring(value.lastIndexOf('.') + 1);
	}
}
