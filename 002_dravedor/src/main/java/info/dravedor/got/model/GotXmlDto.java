/*
 * Singleton in-memory store of entity elements, grouped by EntityType and keyed by entity id
 * within each type. init replaces the contents with the XML that gotServices returns, and each
 * type's map keeps its entries ordered by name. The getters search these maps, updateEntityElement
 * and saveEntity replace single entries, and getCurrentElement maps a tree item to its element.
 * Every method that touches the maps is synchronized except saveEntity, which changes the store
 * only through the synchronized updateEntityElement.
 */
package info.dravedor.got.model;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.ui.LoadXmlCore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 设计器内存中的GOT模型：当前编辑范围内的各类实体XML，各树界面的节点都指向这里的元素
 */
public class GotXmlDto {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static final GotXmlDto instance = new GotXmlDto();

	/** 实体类型 -> 实体ID -> 实体元素，按名称排序 */
	private final Map<EntityType, Map<String, Element>> entitys = new LinkedHashMap<EntityType, Map<String, Element>>();

	private GotXmlDto() {
		// Every EntityType gets a map up front, so entitys.get of a valid type is never null.
		for (EntityType type : EntityType.values()) {
			entitys.put(type, new LinkedHashMap<String, Element>());
		}
	}

	public static GotXmlDto getInstance() {
		return instance;
	}

	/**
	 * 从设计器服务读取当前编辑范围内的全部实体
	 */
	public synchronized void init() {
		Map<EntityType, Map<String, String>> xmls = LoadXmlCore.gotServices.getGOTEnttiys();
		for (EntityType type : EntityType.values()) {
			List<Element> elements = new ArrayList<Element>();
			Map<String, String> typeXmls = xmls.get(type);
			// A type that is missing from the service result ends up empty.
			if (typeXmls != null) {
				for (Map.Entry<String, String> entry : typeXmls.entrySet()) {
					try {
						// If a parse fails, the exception leaves this type and all later types
						// with their old content, because a map is cleared only after all of its
						// elements have parsed.
						elements.add(DocumentHelper.parseText(entry.getValue()).getRootElement());
					} catch (DocumentException e) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("实体%s的XML无效", entry.getKey()), e);
					}
				}
			}
			// A null name sorts as "", so unnamed entities come first. Insertion order into the
			// LinkedHashMap keeps this sort when the values are iterated.
			elements.sort(Comparator.comparing(e -> StringUtils.defaultString(e.attributeValue("name"))));
			Map<String, Element> map = entitys.get(type);
			map.clear();
			for (Element element : elements) {
				// If an id repeats, the later element replaces the earlier one but keeps the first
				// one's position in the order.
				map.put(element.attributeValue("id"), element);
			}
		}
	}

	/**
	 * @return 实体元素，不在当前编辑范围内时为null
	 */
	public synchronized Element getEntity(String id) {
		if (id == null) {
			return null;
		}
		// Types are searched in EntityType declaration order, and the first map that contains the
		// id wins.
		for (Map<String, Element> map : entitys.values()) {
			Element element = map.get(id);
			if (element != null) {
				return element;
			}
		}
		return null;
	}

	/**
	 * @param group 实体分组（Enums、DataTypes、Tables、Forms、MenuItems、Menus、Reports、Classes）或实体类型名
	 */
	public synchronized List<Element> currentElements(String group) {
		// Returns a copy of the list, so callers can change the list without changing the store;
		// the elements themselves are shared.
		return new ArrayList<Element>(entitys.get(toEntityType(group)).values());
	}

	/**
	 * @return 分组中属性attr为value的实体
	 */
	public synchronized List<Element> currentElements(String group, String attr, String value) {
		List<Element> list = new ArrayList<Element>();
		for (Element element : entitys.get(toEntityType(group)).values()) {
			// StringUtils.equals treats two nulls as equal, so a null value matches the entities
			// that lack the attribute.
			if (StringUtils.equals(value, element.attributeValue(attr))) {
				list.add(element);
			}
		}
		return list;
	}

	public synchronized Element currentEntityByTypeAndId(String type, String id) {
		// Returns null for an unknown id, while an unknown type throws.
		return entitys.get(toEntityType(type)).get(id);
	}

	/**
	 * @return 树节点对应的GOT元素
	 */
	public Element getCurrentElement(TreeItem item) {
		// Reads only the item's data, so no lock is needed.
		return item == null || !(item.getData() instanceof Element) ? null : (Element) item.getData();
	}

	/**
	 * 以该元素作为其实体ID的当前实体
	 */
	public synchronized void updateEntityElement(Element entity) {
		// The element name must be an EntityType name, otherwise valueOf throws. A new id goes to
		// the end of the map and breaks the name order until the next init, while an existing id
		// keeps its position.
		entitys.get(EntityType.valueOf(entity.getName())).put(entity.attributeValue("id"), entity);
	}

	/**
	 * 保存实体：交设计器服务保存，成功时以保存后的版本（设计器返回的实体XML）作为当前实体
	 *
	 * @return 保存后的实体
	 * @throws ERPException 设计器没有保存，信息为设计器的回答
	 */
	public Element saveEntity(Element entity) {
		String answer = LoadXmlCore.gotServices.saveEntity(entity.asXML());
		String end = "</" + entity.getName() + ">";
		// For example, saving a Table needs an answer that starts with "<Table " and contains
		// "</Table>"; anything else, including null, is reported as not saved, and the answer is
		// put in the message.
		if (answer == null || !answer.startsWith("<" + entity.getName() + " ") || !answer.contains(end)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s未保存：%s", entity.attributeValue("name"), answer));
		}
		try {
			// Text after the first closing tag is cut off before parsing. The parsed copy then
			// replaces the entry in the store, so callers should use the returned element from now
			// on.
			Element saved = DocumentHelper.parseText(answer.substring(0, answer.indexOf(end) + end.length())).getRootElement();
			updateEntityElement(saved);
			return saved;
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("实体%s的XML无效", entity.attributeValue("name")), e);
		}
	}

	public static EntityType toEntityType(String group) {
		for (EntityType type : EntityType.values()) {
			// For example, "Table" and "Tables" both give Table, and "Class" and "Classes" both
			// give Class. Any other string throws.
			if (type.name().equals(group) || (type == EntityType.Class ? "Classes" : type.name() + "s").equals(group)) {
				return type;
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("无效的实体分组：%s", group));
	}
}
