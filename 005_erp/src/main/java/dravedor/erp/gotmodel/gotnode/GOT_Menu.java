/*
 * Model node for a menu entity: it reports the Menu entity type and carries a visibility flag read
 * through isVisible.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <p>描述：菜单，子菜单（MenuSub）及菜单项引用（MenuRefMenuItem）保存在实体XML中</p>
 */
public class GOT_Menu extends GOT_Entity {

	boolean visible;

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}

	public boolean isVisible() {
		return visible;
	}
}
