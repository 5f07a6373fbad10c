/*
 * Compares dom4j metadata elements against contract schema elements and reports differences. It
 * finds properties or attributes that are in the metadata but not the contract (redundant), ones
 * the contract lists but the metadata lacks (missing), wrong property order, a wrong trailing set
 * of creation and modification fields, and FieldGroup/Component values without a reference
 * attribute. Properties are matched by the text of their Name child, and attributes by their own
 * name. The checks share no state, so callers choose which ones to run and combine the results.
 */
package dravedor.gdt.designer.core.got.validate;

import info.dravedor.got.tool.GOTHelp;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ResolverValidator implements IValidator {

	@Override
	public List<Object> validateResolver(Element allMetadata, String resolverSchema) {
		return null;
	}
	
	/**
	 * 判读属性是否为冗余数据（在合同中找不到对应的元素节点）
	 * @param prop
	 * @param rPropElements
	 * @return
	 */
	public Boolean matchPropertyRedundant(Element prop, List<Element> rPropElements) {
		// A property with no Name child yields null here, and the equals calls below then throw
		// NullPointerException.
		String propName = prop.elementText("Name");
		// 不比较时间类字段的 合同与xml差异
		if (propName.equals("CreatedDate")) return false;
		if (propName.equals("CreatedTime")) return false;
		if (propName.equals("CreatedBy")) return false;
		if (propName.equals("ModifiedDate")) return false;
		if (propName.equals("ModifiedTime")) return false;
		if (propName.equals("ModifiedBy")) return false;
		
		// One name match anywhere in the contract list is enough; with an empty contract list
		// every property except the six creation/modification fields is reported as redundant.
		for (Element rPropElement : rPropElements) {
			// 存在属性，不是冗余数据
			if (propName.equals(rPropElement.elementText("Name"))) {
				return false;
			}
		}
		//不存在属性，是冗余数据
		return true;
	}	
	
	
	/**
	 * 判读属性节点是否为冗余数据（在合同中找不到对应的属性类型的元素节点）
	 * @param attr
	 * @param rAttrElements
	 * @return
	 */
	public Boolean matchAttrRedundant(Attribute attr, List<Element> rAttrElements) {
		for (Element rAttrElement : rAttrElements) {
			if (attr.getName().equals(rAttrElement.elementText("Name"))) {
				return false;
			}
		}
		return true;
	}	
	
	/**
	 * 判读属性节点是否丢失
	 * @param rAttrElement 合同中节点
	 * @param attrs 元数据属性集
	 * @return
	 */
	public Boolean matchAttrLack(Element rAttrElement, List<Attribute> attrs) {
		for (Attribute attr : attrs) {
			if (attr.getName().equals(rAttrElement.elementText("Name"))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判读元数据中属性节点，是否丢失
	 * @param rProp
	 * @param properties
	 * @return
	 */
	public Boolean matchPropertyLack(Element rProp, List<Element> properties) {
		for (Element property : properties) {
			if (property.elementText("Name").equals(rProp.elementText("Name"))) {
				return false;
			}
		}
		return true;
	}	
	
	
	/**
	 * 判读元数据中属性顺序是否正确
	 * @param properties 元数据中属性集合
	 * @param rProperties 合同中属性集合
	 * @return
	 */
	protected Boolean isSequenceMatch(List<Element> properties, List<Element> rProperties) {
		// Only as many positions as the contract lists are compared, so extra trailing metadata
		// properties still match: metadata [A,B,C] against contract [A,B] gives true, while
		// metadata [A] against contract [A,B] fails at i=1 through the size guard.
		int proNum = rProperties.size(); //比较几次，顺序是否一致
		Boolean flag = true;
		for (int i = 0; i < proNum; i++) {
			if (i >= properties.size() || !properties.get(i).elementText("Name").equals(rProperties.get(i).elementText("Name"))) {
				flag = false;
				break;
			}
		}
		return flag;
	}
	
	/**
	 * 判读元数据中DTB是否正确
	 */
	public String matchDTB(Element entity) {
		List<Element> properties = entity.element("Properties").elements("Property");
		// Walks backwards from the last Property, expecting ModifiedBy last and CreatedDate sixth
		// from the end. With only four properties, all matching, start drops below zero at i=4 and
		// the message names the expected CreatedTime. Only the first mismatch is reported, and an
		// empty string means all six matched.
		int start = properties.size() - 1; //遍历倒数的6个Property
		String message = "";
		String[] DTBArray = { "ModifiedBy", "ModifiedTime", "ModifiedDate", "CreatedBy", "CreatedTime", "CreatedDate" };
		for (int i = 0; i < 6; i++) {
			if (start < 0) {
				message = "DTB错误:期望" + DTBArray[i];
				break;
			}
			Element property = properties.get(start);
			if (!property.elementText("Name").equals(DTBArray[i])) {
				message = "DTB错误:期望" + DTBArray[i] + "非" + property.elementText("Name");
				break;
			}
			start--;
		}
		return message;
	}
	
	/**
	 * 判读元数据中FieldGroup和Component属性，是否非空且没有@refentityid属性
	 */
	public String matchATTRFieldGroup(Element formItem) {
		List<Element> FieldGroupPro = GOTHelp.getPPAttElementList(formItem, "Name", "FieldGroup");
		List<Element> componentPro = GOTHelp.getPPAttElementList(formItem, "Name", "Component");
		String message = "";
		if (FieldGroupPro.size() > 0) {
			String value = FieldGroupPro.get(0).elementText("Value");
			if (!"".equals(value) && FieldGroupPro.get(0).attribute("refentityid") == null) {
				message = "/Properties/Property/FieldGroup:没有@refentityid或者@refinnerid";
			}
		}
		// Only the first match of each name is checked; when both checks fail, the Component
		// message overwrites the FieldGroup one.
		if (componentPro.size() > 0) {
			String value = componentPro.get(0).elementText("Value");
			if (!"".equals(value) && componentPro.get(0).attribute("refentityid") == null) {
				message = "/Properties/Property/Component:没有@refentityid或者@refinnerid";
			}
		}
		return message;
	}
	
	/**
	 * 获得实体节点：rNode本身或最近的带version属性的祖先节点，都没有时返回根节点
	 * @param rNode
	 * @return
	 */
	protected Element getEntity(Element rNode) {
		// If no node on the path carries version, the loop stops at the node with no parent, so
		// the root element is returned.
		if (rNode.attribute("version") != null) {
			return rNode;
		} else {
			while(rNode.getParent() != null) {
				rNode = rNode.getParent();
				if (rNode.attribute("version") != null) {
					break;
				}
			}
			return rNode;
		}
	}
	
}
