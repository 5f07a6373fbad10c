/*
 * Declares the registry that holds parsed GOT entities and serves lookups by id, by name within a
 * type, or by type. Each lookup also comes in a Class-typed form returning the concrete subclass.
 * Loading works from XML text and unloading from ids grouped by EntityType. The default getters at
 * the end are shortcuts over getEntity(Class, String).
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>描述：GOT实体管理器，按ID、名称和类型保存解析后的GOT实体</p>
 */
public interface GOTManager {

	/**
	 * 初始化GOT数据，并合并各方案插件的增量
	 */
	void initialize();

	/**
	 * 重新初始化全部GOT数据
	 */
	void reInitializeGlobal();

	/**
	 * 重新初始化指定方案的GOT数据
	 */
	void reInitializeSolution(String solutionName);

	/**
	 * 重新加载指定Form
	 */
	void reInitializeForm(String formId);

	/**
	 * @return 压缩后的GOT JSON
	 */
	byte[] getGOTJSONByte();

	GOT_Entity getEntity(String entityId);

	<T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId);

	GOT_Entity getEntityByName(EntityType entityType, String entityName);

	<T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName);

	Collection<GOT_Entity> getEntitys(EntityType entityType);

	<T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass);

	/**
	 * 解析并加载实体XML文本
	 */
	void loadEntitys(Collection<String> entityDocuments);

	/**
	 * 按类型卸载实体
	 */
	void unloadEntitys(Map<EntityType, Set<String>> entityIds);

	/**
	 * GOT_Form and GOT_DataTypeString reach these typed getters through ObjectContainer to resolve
	 * stored ids on each call.
	 */
	default GOT_Enum getEnum(String enumId) {
		return getEntity(GOT_Enum.class, enumId);
	}

	default GOT_DataType getDataType(String dataTypeId) {
		return getEntity(GOT_DataType.class, dataTypeId);
	}

	default GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	default GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	default GOT_MenuItem getMenuItem(String menuItemId) {
		return getEntity(GOT_MenuItem.class, menuItemId);
	}

	default GOT_Class getClass(String classId) {
		return getEntity(GOT_Class.class, classId);
	}
}
