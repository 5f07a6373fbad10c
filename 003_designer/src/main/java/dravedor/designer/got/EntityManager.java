/*
 * Declares entity save, update, promote, delete and sync operations exchanged as XML strings, plus
 * the main menu order as a string list; syncEntitys works on a whole entity type.
 */
package dravedor.designer.got;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * 实体的保存、删除、同步以及主菜单顺序的管理，参数与返回值均为实体XML文本
 */
public interface EntityManager {
	String saveEntity(String xml);

	String updateEntityAlone(String xml);

	String promoteEntity(String xml);

	String deleteEntity(String xml);

	void saveMenuOrder(List<String> menuOrder);

	List<String> getMenuOrder();

	String syncEntity(String xml);

	String syncEntitys(EntityType entityType);
}
