/*
 * Maps between GOT entity ids, names and types, and the generated classes of each layer. It also
 * hands out Form instances and new data-type instances. GOTHelper uses getEntityName to reach an
 * entity from a class, and GOTModelManager.destroyModel calls clearFormsCache.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * 分层GOT实体的管理：实体编号、名称与各层生成类之间的对应，以及Form实例的缓存。
 * 框架层实体的编号、名称不带命名空间；方案、方案插件、方案扩展的实体编号、名称为&lt;命名空间&gt;.&lt;简单编号或名称&gt;
 */
public interface LayeredGOTEntityManager {
	/**
	 * @return 类（或其父类）对应的GOT实体名称，不是GOT实体生成的类时返回null
	 */
	String getEntityName(Class<?> gotClass);

	/**
	 * @return 去掉命名空间的实体名称
	 */
	String getEntitySimpleName(String entityName);

	/**
	 * @return 实体编号对应的实体类型（简单编号的首位数字1~8依次为Enum、DataType、Table、Form、MenuItem、Menu、Report、Class），无效编号返回null
	 */
	EntityType getEntityType(String entityId);

	/**
	 * @return 实体所在的层（实体的修改层）
	 */
	String getEntityHostingLayer(EntityType entityType, String entityName);

	/**
	 * True when the id carries a namespace, which is how solution, plugin and extension entities
	 * are told apart from framework ones.
	 */
	boolean isSolutionEntityId(String entityId);

	/**
	 * Same test on a name: a namespaced name marks a solution-side entity.
	 */
	boolean isSolutionEntityName(String entityName);

	/**
	 * @return 初始化后的Form实例（实体修改层中的Form类），按Form编号缓存
	 */
	DravedorForm getFormByName(String formName);

	/**
	 * @param reload 是否重新创建Form实例
	 */
	DravedorForm getFormById(String formId, boolean reload);

	/**
	 * Drops one cached form so the next getFormById builds it again.
	 */
	void clearFormCache(String formId);

	/**
	 * Drops every cached form; GOTModelManager.destroyModel relies on this.
	 */
	void clearFormsCache();

	/**
	 * @return 字符串数据类型在其修改层中的DataType类的新实例
	 */
	DravedorString getStringDataType(String dataTypeName);

	/**
	 * @return 小数数据类型在其修改层中的DataType类的新实例
	 */
	DravedorDecimal getDecimalDataType(String dataTypeName);

	/**
	 * @return 复合数据类型（Component）在其修改层中的DataType类的新实例
	 */
	DravedorComponent getComponentDataType(String dataTypeName);
}
