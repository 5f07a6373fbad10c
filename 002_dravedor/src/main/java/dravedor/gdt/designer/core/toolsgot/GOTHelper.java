/*
 * Static lookups over the designer's current GOT model. getRefNode follows a property's
 * refentityid to an entity and, when refinnerid is set, to the descendant with that id.
 * getExtendsEnum repeats that along Extends references until it meets an Enum, and both public
 * enum helpers build on it. Blank or unresolved references end the search with null rather than an
 * error.
 */
package dravedor.gdt.designer.core.toolsgot;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 设计器中GOT节点的查找：属性、实体类型、引用（Extends等属性的refentityid/refinnerid）及枚举项
 */
public final class GOTHelper {

	private GOTHelper() {
	}

	/**
	 * @return 节点名称为propertyName的Property，不存在时返回null
	 */
	public static Element getProperty(Element node, String propertyName) {
		return GOTDom4jUtils.getProperty(node, propertyName);
	}

	/**
	 * @return 设计器当前模型中实体的类型
	 */
	public static EntityType getEntityType(String entityId) {
		Element entity = GotXmlDto.getInstance().getEntity(entityId);
		if (entity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("实体%s不存在", entityId));
		}
		// The element name must match an EntityType constant, otherwise valueOf throws.
		return EntityType.valueOf(entity.getName());
	}

	/**
	 * @return 属性引用的节点：refentityid指向的实体，有refinnerid时为该实体中的内部节点；没有引用或引用不存在时返回null
	 */
	public static Element getRefNode(Element node, String propertyName) {
		Element property = getProperty(node, propertyName);
		if (property == null || StringUtils.isBlank(property.attributeValue("refentityid"))) {
			return null;
		}
		Element entity = GotXmlDto.getInstance().getEntity(property.attributeValue("refentityid"));
		String refInnerId = property.attributeValue("refinnerid");
		// With a blank refinnerid the entity itself is returned, and it is null when refentityid
		// matches no entity.
		if (entity == null || StringUtils.isBlank(refInnerId)) {
			return entity;
		}
		return (Element) entity.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
	}

	/**
	 * @return 节点（TableField、DataType、FormItem等）的Default属性是否取枚举值：节点沿Extends继承自一个Enum
	 */
	public static boolean isEnumDefault(Element node) {
		return getExtendsEnum(node) != null;
	}

	/**
	 * @return 节点沿Extends继承的Enum的枚举项，每项为JSON：value为枚举项的Value，label为其Label（没有时为名称）
	 */
	public static List<String> getDataSourceByTableField(Element node) {
		List<String> items = new ArrayList<String>();
		Element enumEntity = getExtendsEnum(node);
		if (enumEntity == null) {
			return items;
		}
		for (Element enumItem : (List<Element>) enumEntity.elements("EnumItem")) {
			JSONObject item = new JSONObject();
			item.put("value", GOTDom4jUtils.getPropertyValue(enumItem, "Value"));
			String label = GOTDom4jUtils.getPropertyValue(enumItem, "Label");
			// A blank Label falls back to the enum item's name attribute.
			item.put("label", StringUtils.isBlank(label) ? enumItem.attributeValue("name") : label);
			items.add(item.toJSONString());
		}
		return items;
	}

	private static Element getExtendsEnum(Element node) {
		Set<Element> visited = new HashSet<Element>();
		// The visited set ends a cycle of Extends references. For A extends B extends A, the walk
		// adds A and B, then fails to add A again and stops with null. The first Enum met is
		// returned, so the nearest one wins.
		for (Element ref = getRefNode(node, "Extends"); ref != null && visited.add(ref); ref = getRefNode(ref, "Extends")) {
			if ("Enum".equals(ref.getName())) {
				return ref;
			}
		}
		return null;
	}
}
