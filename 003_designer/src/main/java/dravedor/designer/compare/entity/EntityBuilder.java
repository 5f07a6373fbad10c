/*
 * Turns an entity XML document into an IEntity holding one Node per element, each keyed by an
 * identifier unique within the entity. A single shared instance, created on first use through the
 * holder class, walks the tree depth first. Each element becomes a node with its attributes and
 * the name/value pairs under its Properties child, and the node is added to the entity before its
 * other children are visited, so a child can look up its parent by identifier. Identifiers come
 * from the element name, the id and, for the listed element names, the parent's identifier.
 */
package dravedor.designer.compare.entity;

import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class EntityBuilder {
    /**
     * Holds the element names whose identifiers get the parent node's identifier as a prefix; all
     * other elements rely on name and id alone.
     */
    private List<String> identifierFilterElementName = new ArrayList<String>();

    /**
     * The JVM creates the instance when getInstance first touches this holder class, without
     * explicit locking.
     */
    private static class SigletonContainer {
		private static EntityBuilder builder = new EntityBuilder();
	}

    private EntityBuilder() {
        this.identifierFilterElementName.add("TableIndexItem");
        this.identifierFilterElementName.add("TableRelationItem");
        this.identifierFilterElementName.add("TableFieldGroupItem");
        this.identifierFilterElementName.add("FormDataSourceFields");
        this.identifierFilterElementName.add("FormDataSourceField");
        this.identifierFilterElementName.add("FormDataSourceFieldGroups");
        this.identifierFilterElementName.add("FormDataSourceFieldGroup");
        this.identifierFilterElementName.add("FormDataSourceRelation");
        this.identifierFilterElementName.add("FormDataSourceRelationItem");
        this.identifierFilterElementName.add("MapRelationItem");
        
        this.identifierFilterElementName.add("QueryRelation");
        this.identifierFilterElementName.add("QueryRelationItem");
        this.identifierFilterElementName.add("QueryFields");
        this.identifierFilterElementName.add("QueryField");
        this.identifierFilterElementName.add("QueryGroupBy");
        this.identifierFilterElementName.add("QueryGroupByItem");
        this.identifierFilterElementName.add("QueryOrderBy");
        this.identifierFilterElementName.add("QueryOrderByItem");
        this.identifierFilterElementName.add("QueryWhere");
        this.identifierFilterElementName.add("QueryWhereItem");
        this.identifierFilterElementName.add("QueryAggregations");
        this.identifierFilterElementName.add("QueryAggregation");
        this.identifierFilterElementName.add("QueryJoins");
    }

    public static EntityBuilder getInstance() {
        return SigletonContainer.builder;
    }

    /**
     * 创建实体
     *
     * @param entityFile 实体文件
     * @return 实体
     */
    public IEntity builder(File entityFile) {
        try {
            // Any failure here, including the already wrapped one from the Element overload,
            // surfaces as a RuntimeException with the cause attached.
            Document document = FileIOXML.loadDocument(entityFile.getAbsolutePath());
            return builder(document.getRootElement());
        } catch (Exception e) {
            throw new RuntimeException("解析出错：", e);
        }
    }

    /**
     * 创建实体
     *
     * @param entityRoot 实体根元素
     * @return 实体
     */
    public IEntity builder(Element entityRoot) {
        try {
            Entity entity = new Entity();
            // The root element name must match an EntityType constant; any other name makes
            // valueOf throw, and the error is rethrown with that name in its message.
            entity.setEntityType(EntityType.valueOf(entityRoot.getName()));
            entity.setEntityId(entityRoot.attributeValue("id"));
            entity.setEntityName(entityRoot.attributeValue("name"));
            parser(entityRoot, entity, null);
            return entity;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder("解析出错：").append(entityRoot.getName()).toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void parser(Element element, IEntity entity, String parentIdentifier) {
        Node node = new Node();
        node.setNodeType(element.getName());
        // Any element whose name equals the entity type name is flagged as root, not only the
        // document root.
        node.setRoot(element.getName().equals(entity.getEntityType().name()));
        node.setParentIdentifier(parentIdentifier);
        node.setAttributes(parserAttribute(element.attributes()));
        // Attributes are set first because the identifier depends on the node's id. The node is
        // then added to the entity before the recursion so that children can find it through
        // findNode.
        node.setIdentifier(computeIdentifier(node, entity));
        node.setElement(element);
        Element properties_element = element.element("Properties");
        if (properties_element != null) {
            node.setPropertys(parserProperty(properties_element));
        }
        entity.addNode(node);
        for (Iterator<Element> it = element.elementIterator(); it.hasNext(); ) {
            Element e = it.next();
            // Properties elements are consumed above as property data and never become nodes
            // themselves.
            if (!e.getName().equals("Properties")) {
                parser(e, entity, node.getIdentifier());
            }
        }
    }

    private List<Attribute> parserAttribute(List<?> attributes) {
        List<Attribute> attributeList = new ArrayList<Attribute>();
        for (int i = 0; i < attributes.size(); i++) {
            Object obj = attributes.get(i);
            if (obj instanceof org.dom4j.Attribute) {
                org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
                attributeList.add(new Attribute(attribute_element.getName(), attribute_element.getValue()));
            }
        }
        return attributeList;
    }

    @SuppressWarnings("unchecked")
    private List<Property> parserProperty(Element properties) {
        List<Property> propertys = new ArrayList<Property>();
        List<Element> propertyElements = properties.elements("Property");
        for (Element property_element : propertyElements) {
            // Name and Value are read as the trimmed text of their child elements, and the
            // Property element's own attributes become the property's attribute list.
            propertys.add(new Property(property_element.elementTextTrim("Name"), property_element.elementTextTrim("Value"), parserAttribute(property_element.attributes())));
        }
        return propertys;
    }

    private String computeIdentifier(Node node, IEntity entity) {
        String identifier = null;
        // Roots and nodes without an id use the element name, and the others use name_id. Example:
        // a TableIndexItem with id I1 under a node identified Parent_7 first gets
        // TableIndexItem_I1. Because that name is in the filter list, it then becomes
        // Parent_7_TableIndexItem_I1.
        switch (computeIdentifierType(node)) {
            case 1:
                identifier = node.getNodeType();
                break;
            case 2:
                identifier = new StringBuilder(node.getNodeType()).append("_").append(node.getId()).toString();
                break;
            default:
                throw new RuntimeException("计算唯一标识失败");
        }
        if (identifierFilterElementName.contains(node.getNodeType())) {
            identifier = entity.findNode(node.getParentIdentifier()).getIdentifier().concat(new StringBuilder("_").append(identifier).toString());
        }
        return identifier;
    }
    
    private int computeIdentifierType(Node node) {
        if (node.isRoot() || !node.existId()) {
            return 1;
        } else {
            return 2;
        }
    }
}
