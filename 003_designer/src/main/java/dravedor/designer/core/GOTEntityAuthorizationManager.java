package dravedor.designer.core;

import dravedor.designer.got.Entity;

/**
 * GOT实体的编辑权限管理
 */
public interface GOTEntityAuthorizationManager {
	/**
	 * @return 当前编辑环境能否新增或修改实体
	 */
	boolean canEdit(Entity entity);

	/**
	 * @return 当前编辑环境能否删除实体
	 */
	boolean canDelete(Entity entity);
}
