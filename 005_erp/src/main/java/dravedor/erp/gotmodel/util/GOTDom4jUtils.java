/*
 * Reads and edits GOT entity XML with dom4j. Property lookups scan the element's own
 * Properties/Property children by Name text and return the first match. The setters go through
 * getOrAddProperty, which creates the container and the Property when missing, so a name that
 * exists is never added again. Other helpers map entity types to folders, climb to the root
 * element and split ids at the last dot.
 */
package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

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
		// The path is relative to this element, so only its direct Properties children are
		// searched, not those of nested nodes.
		for (Object property : element.selectNodes("./Properties/Property")) {
			// Comparing from propertyName means a Property without a Name never matches, and a
			// null propertyName throws.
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
	 * 设置属性引用的实体ID（refentityid），属性不存在时添加
	 */
	public static void setPropertyRefEntityId(Element element, String propertyName, String refEntityId) {
		// addAttribute replaces any existing refentityid value on the Property.
		getOrAddProperty(element, propertyName).addAttribute("refentityid", refEntityId);
	}

	/**
	 * 设置属性引用的实体内部节点ID（refinnerid），属性不存在时添加
	 */
	public static void setPropertyRefInnerId(Element element, String propertyName, String refInnerId) {
		getOrAddProperty(element, propertyName).addAttribute("refinnerid", refInnerId);
	}

	/**
	 * 设置属性的Value，属性不存在时添加
	 */
	public static void setPropertyValue(Element element, String propertyName, String value) {
		Element property = getOrAddProperty(element, propertyName);
		// A missing Value element is created, and null is written as empty text, so
		// getPropertyValue then returns an empty string, not null.
		Element valueElement = property.element("Value");
		(valueElement == null ? property.addElement("Value") : valueElement).setText(value == null ? "" : value);
	}

	private static Element getOrAddProperty(Element element, String propertyName) {
		Element property = getProperty(element, propertyName);
		if (property == null) {
			Element properties = element.element("Properties");
			// The new Property also gets an empty Value, so reading it before any set gives an
			// empty string.
			property = (properties == null ? element.addElement("Properties") : properties).addElement("Property");
			property.addElement("Name").setText(propertyName);
			property.addElement("Value");
		}
		return property;
	}

	/**
	 * @return 元素所属的实体元素（最上层的祖先元素）
	 */
	public static Element getEntityElement(Element element) {
		Element entityElement = element;
		// getParent is null at the root and for a detached element, so a detached element returns
		// itself.
		while (entityElement.getParent() != null) {
			entityElement = entityElement.getParent();
		}
		return entityElement;
	}

	/**
	 * @return 实体编号对应的实体类型
	 */
	public static EntityType getEntityType(String entityId) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);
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
		// e.g. a.b.X gives a.b, and X gives null.
		return isNamespaceId(entityId) ? entityId.substring(0, entityId.lastIndexOf('.')) : null;
	}

	/**
	 * @return 去掉命名空间的简单值（最后一个"."之后的部分）
	 */
	public static String getSimpleValue(String value) {
		// With no dot, lastIndexOf gives -1 and the whole value is returned: a.b.X gives X, and X
		// stays X.
		return value == null ? null : value.substring(value.lastIndexOf('.') + 1);
	}
}
