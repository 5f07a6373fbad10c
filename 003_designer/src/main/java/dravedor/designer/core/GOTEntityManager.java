/*
 * Contract for building designer entity operation objects and for resolving entity ids, names,
 * types and namespaces. Operation objects are built either from a submitted document or from an
 * existing entity id. The namespace is what marks an entity as belonging to a solution, plugin or
 * extension.
 */
package dravedor.designer.core;

import dravedor.designer.got.Entity;
import dravedor.designer.got.EntityOperation;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.Document;

/**
 * 设计器GOT实体管理：构建实体操作对象，解析实体ID与名称
 */
public interface GOTEntityManager {
	/**
	 * 以客户端提交的实体文档构建实体操作对象
	 *
	 * @return 实体操作对象，实体类型不支持设计时返回null
	 */
	Entity getEntity(EntityOperation operation, EntityType entityType, Document document);

	/**
	 * 以GOT模型中的实体构建实体操作对象
	 *
	 * @return 实体操作对象，实体类型不支持设计时返回null
	 */
	Entity getEntity(EntityOperation operation, EntityType entityType, String entityId);

	/**
	 * @return 实体ID，不存在时返回null
	 */
	String getEntityId(EntityType entityType, String entityName);

	/**
	 * @return 去掉命名空间的实体名称
	 */
	String getEntitySimpleName(String entityName);

	/**
	 * @return 去掉命名空间的实体ID
	 */
	String getEntitySimpleId(String entityId);

	/**
	 * Returns the type recorded for this id in the layered model.
	 */
	EntityType getEntityType(String entityId);

	/**
	 * @return 是否方案（方案插件、方案扩展）实体ID，即带命名空间的ID
	 */
	boolean isSolutionEntityId(String entityId);

	/**
	 * Returns whether the name carries a namespace, that is, whether it is a solution entity name.
	 */
	boolean isSolutionEntityName(String entityName);

	/**
	 * @return 实体所在的方案，即实体ID的命名空间，非方案实体返回null
	 */
	String getEntityHostingSolution(String entityId);

	/**
	 * @return 方案插件实体所在的方案插件，即实体ID的命名空间，非方案实体返回null
	 */
	String getEntityHostingSolutionPlugin(String entityId);
}
