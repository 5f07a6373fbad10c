/*
 * Builds change-item elements for Form entities. The modify side walks the target's data sources,
 * with their fields, field groups and relation items, and then every form item, collecting what
 * analysisInnerNode returns for each. It then compares the breadth-first order of the target
 * FormDesign with the same form in originalTargetGOT and adds at most one must-level order item.
 * The delete side walks the source the same way with analysisReverseInnerNode and adds at most one
 * order item when a source form item has no id match in the target.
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

public class FormAnalysis extends BaseAnalysis {

	public FormAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Form;
	}

	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> modifyItems = new ArrayList<>();

		// The container node itself is analysed before its children, so its items come first in
		// the list.
		String nodeBaseXPath = "FormDataSources";
		GOTNode targetFormDataSources = targetEntity.selectSingleNode(nodeBaseXPath);
		modifyItems.addAll(analysisInnerNode(targetFormDataSources));
		nodeBaseXPath = "FormDataSources/FormDataSource";
		for (GOTNode targetFormDataSource : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetFormDataSource));
			// Fields, field groups and relation items are examined only when the source form has a
			// data source at the same entity XPath; otherwise the whole data source is handled
			// only by the call above.
			GOTNode sourceFormDataSource = sourceEntity.selectSingleNode(targetFormDataSource.getEntityXPath());
			if (sourceFormDataSource == null) {
				continue;
			}
			// Reassigning nodeBaseXPath here does not disturb the outer loop, because a for-each
			// evaluates its selectNodes list once before iterating.
			nodeBaseXPath = "FormDataSourceFields/FormDataSourceField";
			for (GOTNode targetFormDataSourceField : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceField));
			}
			nodeBaseXPath = "FormDataSourceFieldGroups/FormDataSourceFieldGroup";
			for (GOTNode targetFormDataSourceFieldGroup : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceFieldGroup));
			}
			nodeBaseXPath = "FormDataSourceRelation/FormDataSourceRelationItem";
			for (GOTNode targetFormDataSourceRelationItem : targetFormDataSource.selectNodes(nodeBaseXPath)) {
				modifyItems.addAll(analysisInnerNode(targetFormDataSourceRelationItem));
			}

		}

		// FormDesign排序影响
		nodeBaseXPath = "FormDesign";
		GOTNode targetFormDesign = targetEntity.selectSingleNode(nodeBaseXPath);
		modifyItems.addAll(analysisInnerNode(targetFormDesign));
		// The leading ".//" matches form items at any depth under the entity, not just direct
		// children of FormDesign.
		nodeBaseXPath = ".//FormItem";

		for (GOTNode targetFormItem : targetEntity.selectNodes(nodeBaseXPath)) {
			modifyItems.addAll(analysisInnerNode(targetFormItem));
		}

		// Looks up the same form in originalTargetGOT by the source entity's type and id; with no
		// match, the order check is skipped and only the per-node items are returned.
		GOTEntity entity = this.originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
		if (entity == null) {
			return modifyItems;
		}
		GOTNode transitionFormDesign = entity.selectSingleNode("FormDesign");
		// Both lists come from getChildNodeBFS(true), so the same design in the same order yields
		// the same sequence of ids.
		List<GOTNode> targetFormItems = targetFormDesign.getChildNodeBFS(true);
		List<GOTNode> transitionFormItems = transitionFormDesign.getChildNodeBFS(true);
		// A size difference alone counts as a structure change. With equal sizes, the first
		// mismatch produces one item and returns: for target [A, B, C] and original [A, C, B],
		// index 1 differs and one InnerNode_Order item is added.
		if (targetFormItems.size() == transitionFormItems.size()) {
			for (int i = 0; i < targetFormItems.size(); i++) {
				// Target nodes with a null id are never treated as a mismatch.
				if (targetFormItems.get(i).getId() != null && !targetFormItems.get(i).getId().equals(transitionFormItems.get(i).getId())) {
					modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
							String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName()), null, null));
					return modifyItems;
				}
			}

		} else {
			modifyItems.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, targetFormDesign.getNodeType(), null, null,
					String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName()), null, null));
		}
		return modifyItems;

	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {

		List<Element> items = new ArrayList<>();

		// The source data sources are always reverse-analysed; their inner lists are
		// reverse-analysed only when the target still has that data source.
		for (GOTNode sourceFormDataSource : sourceEntity.selectNodes("FormDataSources/FormDataSource")) {
			items.addAll(analysisReverseInnerNode(sourceFormDataSource));
			GOTNode targetFormDataSource = targetEntity.selectSingleNode(sourceFormDataSource.getEntityXPath());
			if (targetFormDataSource == null) {
				continue;
			}
			for (GOTNode sourceFormDataSourceField : sourceFormDataSource.selectNodes("FormDataSourceFields/FormDataSourceField")) {
				items.addAll(analysisReverseInnerNode(sourceFormDataSourceField));
			}
			for (GOTNode sourceFormDataSourceFieldGroup : sourceFormDataSource.selectNodes("FormDataSourceFieldGroups/FormDataSourceFieldGroup")) {
				items.addAll(analysisReverseInnerNode(sourceFormDataSourceFieldGroup));
			}
			for (GOTNode sourceFormDataSourceRelationItem : sourceFormDataSource.selectNodes("FormDataSourceRelation/FormDataSourceRelationItem")) {
				items.addAll(analysisReverseInnerNode(sourceFormDataSourceRelationItem));
			}
		}
		for (GOTNode sourceFormItem : sourceEntity.selectNodes("//FormItem")) {

			// Items whose created layer isSourceDeployment accepts for this entity are not checked
			// against the target.
			if (this.sourceGOT.isSourceDeployment(sourceFormItem.getCreatedLayer(), sourceEntity.getId())) {
				continue;
			}
			GOTNode targetFormItem = targetEntity.selectSingleNode(String.format("%s[@id='%s']", "//FormItem", sourceFormItem.getId()));
			if (targetFormItem == null) {
				// A missing form item is reported as a FormDesign order change, not a delete, and
				// the break keeps it to one item per form.
				items.add(createModifyItem(ModifyType.InnerNode_Order, ModifyLevel.Must, "FormDesign", null, null,
						String.format("Form【%s %s】画面结构调整", sourceEntity.getId(), sourceEntity.getName()), null, null));
				break;
			}
		}
		return items;
	}

}
