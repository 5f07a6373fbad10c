/*
 * Specialises BaseAnalysis for Enum entities, which have only EnumItem as an inner node.
 * Modifications come from checking each EnumItem of the target entity, and deletions from
 * reverse-checking each EnumItem of the source entity. Entity-level comparison and reporting stay
 * in the base class.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class EnumAnalysis extends BaseAnalysis {

	public EnumAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Enum;
	}

	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		// Only direct EnumItem children of the target entity are examined.
		for (GOTNode targetEnumItem : targetEntity.selectNodes("EnumItem")) {
			modifyItems.addAll(analysisInnerNode(targetEnumItem));
		}
		return modifyItems;
	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		// Walking the source items with the reverse check finds items that no longer exist on the
		// target side.
		for (GOTNode sourceEnumItem : sourceEntity.selectNodes("EnumItem")) {
			items.addAll(analysisReverseInnerNode(sourceEnumItem));
		}
		return items;
	}
}
