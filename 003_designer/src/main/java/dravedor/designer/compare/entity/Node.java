/*
 * Describes one node of an entity: its element name, whether it is the root, its own and parent
 * identifiers, its XML attributes, its Property children and the dom4j element it came from.
 * Attribute and Property lookups scan their lists in order and return the first match, or null.
 */
package dravedor.designer.compare.entity;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 实体的节点：节点类型（元素名称）、在实体中的唯一标识、XML属性与Properties
 */
public class Node {
	private String nodeType;
	private boolean root;
	private String parentIdentifier;
	private String identifier;
	/**
	 * Both lists start empty so lookups work before any setter runs. The setters replace the list
	 * reference, so passing null makes later lookups throw.
	 */
	private List<Attribute> attributes = new ArrayList<>();
	private List<Property> propertys = new ArrayList<>();
	private Element element;

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getParentIdentifier() {
		return parentIdentifier;
	}

	public void setParentIdentifier(String parentIdentifier) {
		this.parentIdentifier = parentIdentifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void setPropertys(List<Property> propertys) {
		this.propertys = propertys;
	}

	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * @return XML属性的值，不存在时返回null
	 */
	public String getAttributeValue(String key) {
		// Compares attribute.getKey().equals(key). A null key matches nothing, but an Attribute
		// whose own key is null throws here.
		return attributes.stream().filter(attribute -> attribute.getKey().equals(key)).map(Attribute::getValue).findFirst()
				.orElse(null);
	}

	/**
	 * @return 名称为name的Property，不存在时返回null
	 */
	public Property getProperty(String name) {
		// The comparison is the other way round from getAttributeValue: a null name throws, while
		// a Property with a null name is simply skipped.
		return propertys.stream().filter(property -> name.equals(property.getName())).findFirst().orElse(null);
	}

	/**
	 * @return 节点的id属性
	 */
	public String getId() {
		return getAttributeValue("id");
	}

	public boolean existId() {
		// An empty id attribute counts the same as a missing one. getId is evaluated twice, so the
		// attribute list is scanned twice.
		return getId() != null && !getId().isEmpty();
	}
}
