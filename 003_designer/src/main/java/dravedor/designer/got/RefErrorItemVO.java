/*
 * Flattens one faulty reference property into plain fields for reporting: the owning entity's
 * type, id and name, where the property sits, its Name text and the error message.
 */
package dravedor.designer.got;

import dravedor.designer.utils.GOTHelper;

import org.dom4j.Element;

public class RefErrorItemVO {

	private NodeType nodeType;
	private String entityType;
	private String entityId;
	private String entityName;
	private String innerId;
	private String innerName;
	private String propertyName;
	private String message;

	enum NodeType {
		Entity, //<--------------- 属性位于实体本身
		Inner,  //<--------------- 属性位于带id的内部节点
		Branch  //<--------------- 属性位于无id的分支节点
	};

	public RefErrorItemVO(Element property,String errorInfo) {
		
		Element entityNode = GOTHelper.getEntityElement(property);
		Element currentNode;
		// A property that is itself the entity element is treated as sitting on the entity;
		// otherwise its grandparent is the node holding it.
		if(property == entityNode)
			currentNode = entityNode;
		else
			currentNode = property.getParent().getParent();
		
		this.entityType = entityNode.getName();
		this.entityId = entityNode.attributeValue("id");
		this.entityName = entityNode.attributeValue("name");
		if(entityNode == currentNode)
		{
			this.nodeType = NodeType.Entity;
		}else
		{
			// Below the entity, a holder with an id attribute is Inner and one without is Branch;
			// innerId stays null for Branch.
			this.nodeType = currentNode.attribute("id") == null? NodeType.Branch:NodeType.Inner;
			this.innerId = currentNode.attribute("id") != null?currentNode.attributeValue("id"):null;
			this.innerName = currentNode.attributeValue("name");
		}

		this.propertyName = property.elementText("Name");
		
		this.message = errorInfo;
		
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public String getEntityType() {
		return entityType;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getInnerId() {
		return innerId;
	}

	public String getInnerName() {
		return innerName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getErrorInfo(){
		return message;
	}

    @Override
    public String toString(){
        // Comma-joined summary; fields never set, such as innerId for Entity, print as null.
        return this.nodeType+","+this.entityId+","+this.innerId+","+this.propertyName+","+this.message;
    }
}
