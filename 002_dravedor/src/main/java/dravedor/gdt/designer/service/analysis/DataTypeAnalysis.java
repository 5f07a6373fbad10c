/*
 * Specialises BaseAnalysis for DataType entities by naming the inner nodes it compares: array
 * items, relations and relation items. Modifications come from passing each such node of the
 * target entity to analysisInnerNode. Deletions come from passing each such node of the source
 * entity to analysisReverseInnerNode. Entity-level comparison and reporting stay in the base
 * class.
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

public class DataTypeAnalysis extends BaseAnalysis {

	/** DataType的内部节点：Component的数组项、关联及关联项 */
	private static final String[] NODE_XPATHS = { "DataTypeArray/DataTypeArrayItem", "DataTypeRelation", "DataTypeRelation/DataTypeRelationItem" };

	public DataTypeAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.DataType;
	}

	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		// Results for every path are gathered into one list, and each XPath is evaluated relative
		// to the target entity.
		for (String nodeXPath : NODE_XPATHS) {
			for (GOTNode targetNode : targetEntity.selectNodes(nodeXPath)) {
				modifyItems.addAll(analysisInnerNode(targetNode));
			}
		}
		return modifyItems;
	}

	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> items = new ArrayList<>();
		for (String nodeXPath : NODE_XPATHS) {
			// The source side is walked here, the reverse of the modify pass, so that nodes
			// present only in the source can be found.
			for (GOTNode sourceNode : sourceEntity.selectNodes(nodeXPath)) {
				items.addAll(analysisReverseInnerNode(sourceNode));
			}
		}
		return items;
	}
}
