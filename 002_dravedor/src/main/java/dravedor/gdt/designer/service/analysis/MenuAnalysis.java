/*
 * Builds change-item elements for Menu entities, covering three child kinds: ref menu items,
 * separators and sub menus, found at any depth. The modify side analyses each target child and
 * then compares the breadth-first id order of the whole target menu with the same menu in
 * originalTargetGOT. The delete side reports each source child that the target lacks.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class MenuAnalysis extends BaseAnalysis {

	public MenuAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Menu;
	}

	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> modifyItems = new ArrayList<>();

		// The same three XPaths are used for the delete side, so both sides look at the same node
		// kinds.
		String[] nodeBaseXPaths = { "//MenuRefMenuItem", "//MenuSeperator", "//MenuSub"};

		for (String nodeBaseXPath : nodeBaseXPaths) {
			for (GOTNode targetMenuChild : targetEntity.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetMenuChild));
			}
		}

		// The order check runs over the entity's whole BFS child list, not only the three kinds
		// above.
		List<GOTNode> targetMenuChilds = targetEntity.getChildNodeBFS(true);
		// The lookup uses the target's type and id; when the menu is absent from
		// originalTargetGOT, no order item is added.
		GOTEntity transitionMenu = this.originalTargetGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		if (transitionMenu != null) {
			List<GOTNode> sourceMenuChilds = transitionMenu.getChildNodeBFS(true);
			if (targetMenuChilds.size() == sourceMenuChilds.size()) {
				for (int i = 0; i < targetMenuChilds.size(); i++) {
					// Every node in the list must have a non-null id here. The first position
					// whose ids differ adds one order item and returns; unequal sizes add one item
					// without comparing.
					if (!targetMenuChilds.get(i).getId().equals(sourceMenuChilds.get(i).getId())) {
						modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null,
								String.format("Menu【%s %s】结构调整", sourceEntity.getId(), sourceEntity.getName()), null, null));
						return modifyItems;
					}
				}
			} else {
				modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetEntity.getNodeType(), null, null,
						String.format("Menu【%s %s】结构调整", sourceEntity.getId(), sourceEntity.getName()), null, null));
			}
		}

		return modifyItems;
	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> items = new ArrayList<>();

		String[] nodeBaseXPaths = { "//MenuRefMenuItem", "//MenuSeperator", "//MenuSub"};

		for (String nodeBaseXPath : nodeBaseXPaths) {
			for (GOTNode sourceMenuChild : sourceEntity.selectNodes(nodeBaseXPath)) {

				// Children whose created layer isSourceDeployment accepts are skipped entirely.
				if (this.sourceGOT.isSourceDeployment(sourceMenuChild.getCreatedLayer(), sourceEntity.getId())) {
					continue;
				}
				GOTNode targetMenuChild = targetEntity.selectSingleNode(String.format("%s[@id='%s']", nodeBaseXPath, sourceMenuChild.getId()));
				if (targetMenuChild == null) {
					// A missing child created in layer "ent" is not reported. Each other missing
					// child gets its own InnerNode_Delete item; there is no early break.
					if (!"ent".equals(sourceMenuChild.getCreatedLayer())) {
						items.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Must, sourceMenuChild.getNodeType(), sourceMenuChild.getId(), null,
								String.format("升级层【%s %s】实体删除【%s %s】内部节点", sourceEntity.getNodeType(), sourceEntity.getName(), sourceMenuChild.getNodeType(), sourceMenuChild.getName()), null, null));
					}
				}
			}
		}
		return items;
	}

}
