/*
 * Comparison of Class entities between the source, target and original models; it only returns
 * EntityType.Class and leaves the comparison to BaseAnalysis.
 */
package dravedor.gdt.designer.service.analysis;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;

/**
 * Class没有内部节点，只比较实体本身及其属性
 */
public class ClassAnalysis extends BaseAnalysis {

	public ClassAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
	}

	@Override
	protected EntityType getSupportEntityType() {
		return EntityType.Class;
	}
}
