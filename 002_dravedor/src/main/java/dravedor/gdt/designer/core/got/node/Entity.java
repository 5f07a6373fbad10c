/*
 * Entity-level hooks for the designer node model. Before insert, the node gets saved=0 and its
 * Created and Modified properties are filled. After insert, the name is made unique among
 * same-kind entities and the node is marked unsaved. allowEdit narrows the base answer for locked
 * entities, and getNameScope returns the other entities of the same group from the designer model.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 实体节点（Enum、DataType、Table、Form、MenuItem、Menu、Class、Report）
 */
public class Entity extends NodeGOT {

	/**
	 * 插入前：新实体未保存，填写创建、修改信息
	 */
	@Override
	public void doBeforeInsert() {
		xml.addAttribute("saved", "0");
		setDTBProperties(xml, "Created");
		setDTBProperties(xml, "Modified");
		// The entity's own attributes are set before the base hook runs.
		super.doBeforeInsert();
	}

	/**
	 * 插入后：同类实体中名称唯一，标记未保存（实体编号在新建时已分配）
	 */
	@Override
	public void doAfterInsert() {
		setBrotherUniqueName(xml);
		setUnsaved();
	}

	/**
	 * 已被下层锁定的实体只能在创建它的层编辑
	 */
	@Override
	public String allowEdit() {
		String result = super.allowEdit();
		// Only narrows an allowed result; any refusal from the base passes through unchanged. A
		// locked entity stays editable only when the current layer equals its createdLayer.
		if (Macros.INFO_TRUE.equals(result) && "true".equals(xml.attributeValue("locked"))
				&& !getCurrentLayer().equals(xml.attributeValue("createdLayer"))) {
			return Macros.INFO_OPR_LAYERLOCK_NOT_ALLOW;
		}
		return result;
	}

	/**
	 * @return 设计器模型中的同类实体（不含本实体）
	 */
	@Override
	protected List<Element> getNameScope(Element node) {
		List<Element> entities = new ArrayList<Element>(GotXmlDto.getInstance().currentElements(getGroupName(node.getName())));
		// Removes the node itself, matched by id, from a copied list, so the model's own list is
		// left untouched.
		entities.removeIf(entity -> entity.attributeValue("id").equals(node.attributeValue("id")));
		return entities;
	}
}
