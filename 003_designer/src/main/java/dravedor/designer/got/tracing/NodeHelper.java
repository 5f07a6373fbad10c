/*
 * Traces one entity or inner node of the GOT model, either along the chain of nodes it inherits
 * from or to the nodes whose properties reference it, and returns the result as an XML string.
 * Both public methods start from getNode, which throws a WARN ERPException if the node is missing
 * or has a different element name. Each output row is written by addNode from the node and its
 * enclosing entity element.
 */
package dravedor.designer.got.tracing;

import dravedor.designer.got.GOTManager;
import dravedor.designer.got.RefEntity;
import dravedor.designer.got.RefInner;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 节点的继承链与被引用情况的追踪，结果为XML：
 * &lt;NodeExtends|NodeRefs&gt;&lt;Node entityType="" entityId="" entityName="" nodeType="" innerId="" name="" property=""/&gt;...
 */
public final class NodeHelper {

	/**
	 * 沿节点的Extends属性（没有时取第一个引用了其他实体的属性）逐级追踪被继承的节点，第一个Node为节点本身
	 *
	 * @param nodeType 节点类型（元素名称）
	 * @param innerId  内部节点ID，为空时为实体本身
	 */
	public static String getNodeExtends(String nodeType, String entityId, String innerId) {
		Document document = DocumentHelper.createDocument(DocumentHelper.createElement("NodeExtends"));
		// Keys have the form <entityId>/<nodeId>, and for the entity itself both parts are the
		// entity id. A node seen again ends the walk, so a reference cycle cannot loop forever.
		Set<String> visited = new HashSet<>();
		Element node = getNode(nodeType, entityId, innerId);
		// Null for the first row; afterwards it holds the Name of the property on the previous
		// node that led here.
		String propertyName = null;
		while (node != null && visited.add(GOTHelper.getEntityElement(node).attributeValue("id") + "/" + node.attributeValue("id"))) {
			addNode(document.getRootElement(), node, propertyName);
			Element property = getExtendsProperty(node);
			if (property == null) {
				break;
			}
			propertyName = property.elementText("Name");
			String refInnerId = property.attributeValue("refinnerid");
			Element refEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(property.attributeValue("refentityid"));
			// A missing referenced entity makes node null and ends the loop. A blank refinnerid
			// makes the entity itself the next node; otherwise the next node is its descendant
			// with that id. Example: a TableField whose Extends property points to a DataType
			// entity gives two rows, the field and then the DataType carrying that property's
			// Name.
			node = refEntity == null || StringUtils.isBlank(refInnerId) ? refEntity
					: (Element) refEntity.selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
		}
		return document.getRootElement().asXML();
	}

	/**
	 * 列出引用了节点的各节点，property为引用属性的名称
	 */
	public static String getNodeRef(String nodeType, String entityId, String innerId) {
		Document document = DocumentHelper.createDocument(DocumentHelper.createElement("NodeRefs"));
		// Called only for its check, so a missing node throws before any references are read.
		getNode(nodeType, entityId, innerId);
		RefEntity refEntity = ObjectContainer.getInstance(GOTManager.class).getRefEntity(entityId);
		List<Element> properties = new ArrayList<>();
		if (refEntity != null) {
			// Without an innerId the entity-level referencing properties are used. With one, only
			// the inner node's properties are used, and there are none if it has no reference
			// record.
			RefInner refInner = StringUtils.isBlank(innerId) ? null : refEntity.getRefInner(innerId);
			if (StringUtils.isBlank(innerId)) {
				properties.addAll(refEntity.getRefEntityPropertys());
			} else if (refInner != null) {
				properties.addAll(refInner.getRefInnerPropertys());
			}
		}
		for (Element property : properties) {
			// A referencing Property sits under a Properties element, so its grandparent is the
			// node that holds the reference.
			addNode(document.getRootElement(), property.getParent().getParent(), property.elementText("Name"));
		}
		return document.getRootElement().asXML();
	}

	private static Element getNode(String nodeType, String entityId, String innerId) {
		Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
		Element node = entity == null || StringUtils.isBlank(innerId) ? entity
				: (Element) entity.selectSingleNode(String.format(".//%s[@id='%s']", nodeType, innerId));
		if (node == null || !node.getName().equals(nodeType)) {
			throw new ERPException(ERPExceptionType.WARN, String.format("实体【%s】中不存在%s节点【%s】", entityId, nodeType,
					StringUtils.isBlank(innerId) ? entityId : innerId));
		}
		return node;
	}

	private static Element getExtendsProperty(Element node) {
		Element property = GOTHelper.getProperty(node, "Extends");
		// An Extends property without a refentityid counts as absent. The fallback takes the first
		// property with a non-empty refentityid in document order, or null.
		if (property == null || StringUtils.isBlank(property.attributeValue("refentityid"))) {
			property = null;
			for (Object element : node.selectNodes("./Properties/Property[@refentityid!='']")) {
				property = (Element) element;
				break;
			}
		}
		return property;
	}

	private static void addNode(Element parent, Element node, String propertyName) {
		Element entity = GOTHelper.getEntityElement(node);
		Element element = parent.addElement("Node").addAttribute("entityType", entity.getName())
				.addAttribute("entityId", entity.attributeValue("id")).addAttribute("entityName", entity.attributeValue("name"))
				.addAttribute("nodeType", node.getName());
		// Inner nodes add innerId and name; an entity row carries only the entity attributes.
		if (node != entity) {
			element.addAttribute("innerId", node.attributeValue("id")).addAttribute("name", node.attributeValue("name"));
		}
		if (propertyName != null) {
			element.addAttribute("property", propertyName);
		}
	}
}
