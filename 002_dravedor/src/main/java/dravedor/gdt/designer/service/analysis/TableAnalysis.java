/*
 * Builds change-item elements for Table entities from their fields, indexes with their index
 * items, and field groups with their group items. The modify side walks the target and adds an
 * order item when an index item's previous sibling differs from its counterpart in the source. The
 * delete side walks the source with analysisReverseInnerNode. In both directions, nested items are
 * visited only when the parent index or group exists on the other side.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.utils.LayerUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class TableAnalysis extends BaseAnalysis {

	public TableAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Table;
	}

	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> modifyItems = new ArrayList<>();

		String nodeBaseXPath = "TableFields/TableField";
		for (GOTNode targetTableField : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableField));
		}
		nodeBaseXPath = "TableIndexes/TableIndex";
		for (GOTNode targetTableIndex : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableIndex));
			// Index items are only compared when the source has an index at the same entity XPath.
			GOTNode sourceTableIndex = sourceEntity.selectSingleNode(targetTableIndex.getEntityXPath());
			if (sourceTableIndex == null) {
				continue;
			}
			nodeBaseXPath = "TableIndexItem";
			for (GOTNode targetTableIndexItem : targetTableIndex.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableIndexItem));
				GOTNode sourceTableIndexItem = sourceEntity.selectSingleNode(targetTableIndexItem.getEntityXPath());
				if (sourceTableIndexItem == null) {
					continue;
				}
				// The target predecessor is taken as is, while the source predecessor is found by
				// the walk below.
				GOTNode targetPrevTableIndexItem = targetTableIndexItem.getPrevSiblingNode();
				GOTNode sourcePrevTableIndexItem = null;
				GOTNode node = sourceTableIndexItem;
				// Steps back from the source item and stops at the first earlier sibling for which
				// LayerUtils.isLowerLayer, given the target model's top layer name, returns true,
				// or at null. Siblings that fail the check are passed over.
				while (true) {
					GOTNode prevSiblingNode = node.getPrevSiblingNode();
					if (prevSiblingNode == null || LayerUtils.isLowerLayer(this.targetGOT.getTopLayerDefination().getLayerName(), prevSiblingNode.getCreatedLayer(), true, true)) {
						sourcePrevTableIndexItem = prevSiblingNode;
						break;
					}
					node = prevSiblingNode;
				}
				// Reports a change when exactly one predecessor is null or both exist with
				// different ids. For example, target [X, Y] against source [X, Z, Y] with Z
				// skipped gives X for both, so Y adds no item.
				if ((targetPrevTableIndexItem == null && sourcePrevTableIndexItem != null) || (targetPrevTableIndexItem != null && sourcePrevTableIndexItem == null)
						|| (targetPrevTableIndexItem != null && sourcePrevTableIndexItem != null && !targetPrevTableIndexItem.getId().equals(sourcePrevTableIndexItem.getId()))) {
					Element modifyItem = createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, sourceTableIndexItem.getNodeType(), sourceTableIndexItem.getId(), null,
							String.format("Table【%s】实体TableIndex【%s】内部TableIndexItem【%s】顺序调整", sourceEntity.getName(), sourceTableIndex.getName(), sourceTableIndexItem.getName()), null, null);
					modifyItems.add(modifyItem);
				}
			}
		}

		nodeBaseXPath = "TableFieldGroups/TableFieldGroup";
		for (GOTNode targetTableFieldGroup : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetTableFieldGroup));
			// As with indexes, group items are analysed only when the source has the same field
			// group.
			GOTNode sourceTableFieldGroup = sourceEntity.selectSingleNode(targetTableFieldGroup.getEntityXPath());
			if (sourceTableFieldGroup == null) {
				continue;
			}
			nodeBaseXPath = "TableFieldGroupItem";
			for (GOTNode targetTableFieldGroupItem : targetTableFieldGroup.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetTableFieldGroupItem));
			}

		}
		return modifyItems;
	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> items = new ArrayList<>();

		for (GOTNode sourceTableField : sourceEntity.selectNodes("TableFields/TableField")) {
			items.addAll(analysisReverseInnerNode(sourceTableField));
		}
		for (GOTNode sourceTableIndex : sourceEntity.selectNodes("TableIndexes/TableIndex")) {
			items.addAll(analysisReverseInnerNode(sourceTableIndex));

			// Index items are reverse-analysed only when the target still has the index; the index
			// itself is analysed either way.
			GOTNode targetTableIndex = targetEntity.selectSingleNode(sourceTableIndex.getEntityXPath());
			if (targetTableIndex == null) {
				continue;
			}
			for (GOTNode sourceTableIndexItem : sourceTableIndex.selectNodes("TableIndexItem")) {
				items.addAll(analysisReverseInnerNode(sourceTableIndexItem));
			}
		}

		for (GOTNode sourceTableFieldGroup : sourceEntity.selectNodes("TableFieldGroups/TableFieldGroup")) {
			items.addAll(analysisReverseInnerNode(sourceTableFieldGroup));
			GOTNode targetTableFieldGroup = targetEntity.selectSingleNode(sourceTableFieldGroup.getEntityXPath());
			if (targetTableFieldGroup == null) {
				continue;
			}
			for (GOTNode sourceTableFieldGroupItem : sourceTableFieldGroup.selectNodes("TableFieldGroupItem")) {
				items.addAll(analysisReverseInnerNode(sourceTableFieldGroupItem));
			}
		}
		return items;
	}

}
