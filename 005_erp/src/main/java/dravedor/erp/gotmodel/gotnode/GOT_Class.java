/*
 * Entity for classes that adds no fields and only reports EntityType.Class.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <p>描述：类实体，对应层中生成的DravedorClass子类</p>
 */
public class GOT_Class extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}
}
