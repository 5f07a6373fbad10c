/*
 * Model node for a report entity that only supplies the Report entity type.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <p>描述：报表实体</p>
 */
public class GOT_Report extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Report;
	}
}
