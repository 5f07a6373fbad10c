/*
 * Converts GOT entity XML elements into ordered JSON trees. Each public method first passes
 * through entityXml2Json, which checks that the element name equals the entity type and, for the
 * data-type variants, that the type attribute matches. Conversion then recurses through
 * element2Json: Properties children go to properties2Json, and other children get unique keys from
 * getChildKey. MenuItemXml2Json then adds a default Label.
 */
package dravedor.erp.gotmodel.core;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <p>描述：GOT实体XML转换为客户端JSON</p>
 * 每个节点转换为有序JSON对象：nodeType为节点名，节点属性（id、name、type等）原样保存，无id属性时id取name或节点名；
 * Properties转换为以属性名为键、{"V":值, refentityid/refinnerid/innerid}为值的对象；
 * 子节点以其name为键（name为空或重复时依次取id、节点名#序号）。
 * 各方法的json参数不为空时结果写入该对象，否则新建。
 */
public final class GOTXML2Json {

	private GOTXML2Json() {
	}

	public static JSONObject EnumXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.Enum, null, json);
	}

	public static JSONObject DataTypeXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.DataType, null, json);
	}

	/**
	 * This variant and ComponentDataTypeXml2Json also require the type attribute to match.
	 */
	public static JSONObject StringDataTypeXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.DataType, "String", json);
	}

	public static JSONObject ComponentDataTypeXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.DataType, "Component", json);
	}

	public static JSONObject TableXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.Table, null, json);
	}

	public static JSONObject FormXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.Form, null, json);
	}

	/**
	 * 菜单项JSON总含Label属性（标题可能取自来源Form）
	 */
	public static JSONObject MenuItemXml2Json(Element element, JSONObject json) {
		JSONObject jsonEntity = entityXml2Json(element, EntityType.MenuItem, null, json);
		// The Properties object is added first because getJSONObject returns null for a missing
		// key.
		if (!jsonEntity.containsKey("Properties")) {
			jsonEntity.put("Properties", new JSONObject(true));
		}
		JSONObject jsonProperties = jsonEntity.getJSONObject("Properties");
		if (!jsonProperties.containsKey("Label")) {
			JSONObject jsonLabel = new JSONObject(true);
			// An empty V gives clients a Label to read even when the XML has none.
			jsonLabel.put("V", "");
			jsonProperties.put("Label", jsonLabel);
		}
		return jsonEntity;
	}

	public static JSONObject MenuXml2Json(Element element, JSONObject json) {
		return entityXml2Json(element, EntityType.Menu, null, json);
	}

	/**
	 * 主菜单：名称为MainMenu的Menu节点，子节点为各菜单，菜单项引用已替换为菜单项节点
	 */
	public static JSONObject MainMenuXml2Json(Element element, JSONObject json) {
		// Only the name attribute is checked here; the Menu node check follows in entityXml2Json.
		if (!"MainMenu".equals(element.attributeValue("name"))) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s节点不是主菜单", element.getName()));
		}
		return entityXml2Json(element, EntityType.Menu, null, json);
	}

	private static JSONObject entityXml2Json(Element element, EntityType entityType, String dataType, JSONObject json) {
		// Example: <DataType type="Decimal"> passed to StringDataTypeXml2Json fails, because
		// "String" does not equal "Decimal".
		if (!entityType.name().equals(element.getName())
				|| (dataType != null && !dataType.equals(element.attributeValue("type")))) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s节点【%s】不是%s%s实体", element.getName(),
					element.attributeValue("id"), StringUtils.defaultString(dataType), entityType.name()));
		}
		return element2Json(element, json);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject element2Json(Element element, JSONObject json) {
		// JSONObject(true) keeps insertion order, so keys follow document order.
		JSONObject jsonElement = json != null ? json : new JSONObject(true);
		jsonElement.put("nodeType", element.getName());
		// Attributes are copied after nodeType and the default id, so an attribute with either
		// name overwrites them.
		if (element.attribute("id") == null) {
			jsonElement.put("id", StringUtils.defaultIfEmpty(element.attributeValue("name"), element.getName()));
		}
		for (Attribute attribute : (List<Attribute>) element.attributes()) {
			jsonElement.put(attribute.getName(), attribute.getValue());
		}
		List<Element> children = element.elements();
		for (int i = 0; i < children.size(); i++) {
			Element child = children.get(i);
			if ("Properties".equals(child.getName())) {
				// Each Properties child is stored under the same key, so with several such
				// children the last one wins.
				jsonElement.put("Properties", properties2Json(child));
			} else {
				// Children always get fresh objects, because null is passed instead of a target.
				jsonElement.put(getChildKey(jsonElement, child, i), element2Json(child, null));
			}
		}
		return jsonElement;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject properties2Json(Element propertiesElement) {
		JSONObject jsonProperties = new JSONObject(true);
		for (Element property : (List<Element>) propertiesElement.elements("Property")) {
			JSONObject jsonProperty = new JSONObject(true);
			// A missing Value gives "" instead of null; a Property attribute named V would then
			// overwrite it.
			jsonProperty.put("V", StringUtils.defaultString(property.elementText("Value")));
			for (Attribute attribute : (List<Attribute>) property.attributes()) {
				jsonProperty.put(attribute.getName(), attribute.getValue());
			}
			// The trimmed Name text is the key, so a later Property with the same name replaces an
			// earlier one.
			jsonProperties.put(property.elementTextTrim("Name"), jsonProperty);
		}
		return jsonProperties;
	}

	private static String getChildKey(JSONObject jsonElement, Element child, int index) {
		// name is tried before id, and a key is taken only if it is non-blank and not already
		// used, including by attributes. For <Field name="A"/> followed by <Field name="A"
		// id="x"/>, the keys are "A" and "x".
		for (String key : new String[] { child.attributeValue("name"), child.attributeValue("id") }) {
			if (StringUtils.isNotBlank(key) && !jsonElement.containsKey(key)) {
				return key;
			}
		}
		// index counts all child elements, including Properties; for example, the fourth child
		// gives "Field#3" when "Field" is already taken.
		return jsonElement.containsKey(child.getName()) ? child.getName() + "#" + index : child.getName();
	}
}
