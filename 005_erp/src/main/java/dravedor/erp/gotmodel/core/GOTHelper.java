/*
 * Static lookups between generated layer classes and GOT entities. getEntityId and getTableEntity
 * turn a class into an entity name through LayeredGOTEntityManager and then look it up in
 * GOTManager, both taken from ObjectContainer. GOTModelManager.registerObjects must therefore have
 * run first. The label methods fall back to the name they were given when the entity, field or
 * array item is missing.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * <p>描述：GOT实体与层中生成类之间的查找工具</p>
 */
public final class GOTHelper {

	/**
	 * 生成类包名中layers.&lt;层&gt;之后的一段对应的实体类型
	 */
	private static final Map<String, EntityType> PACKAGE_ENTITY_TYPES = new HashMap<>();
	static {
		// Keys are the lowercase plural package folders of generated classes.
		PACKAGE_ENTITY_TYPES.put("enums", EntityType.Enum);
		PACKAGE_ENTITY_TYPES.put("datatypes", EntityType.DataType);
		PACKAGE_ENTITY_TYPES.put("tables", EntityType.Table);
		PACKAGE_ENTITY_TYPES.put("forms", EntityType.Form);
		PACKAGE_ENTITY_TYPES.put("menuitems", EntityType.MenuItem);
		PACKAGE_ENTITY_TYPES.put("menus", EntityType.Menu);
		PACKAGE_ENTITY_TYPES.put("classes", EntityType.Class);
		PACKAGE_ENTITY_TYPES.put("reports", EntityType.Report);
	}

	private GOTHelper() {
	}

	/**
	 * 获取生成类对应的实体ID，类名形如 前缀.layers.层.tables.名称
	 *
	 * @return 实体ID，实体不存在时返回null
	 */
	public static String getEntityId(Class<?> clazz) {
		String className = clazz.getName();
		// The last ".layers." is used, so a package prefix that itself contains "layers" still
		// works.
		int layersIndex = className.lastIndexOf(".layers.");
		// For com.x.layers.cus.tables.Order the segments are [cus, tables, Order], and
		// segments[1], "tables", selects Table.
		String[] segments = layersIndex == -1 ? new String[0]
				: className.substring(layersIndex + ".layers.".length()).split("\\.");
		// At least three segments are required, so the type folder must be followed by a name; a
		// class name without ".layers." yields no segments and fails here.
		EntityType entityType = segments.length > 2 ? PACKAGE_ENTITY_TYPES.get(segments[1]) : null;
		if (entityType == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s不是GOT实体生成的类", className));
		}
		// The package check only validates the class; the name itself comes from
		// LayeredGOTEntityManager and is looked up under the type found above.
		String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(clazz);
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, entityName);
		return entity == null ? null : entity.getId();
	}

	/**
	 * @return 表记录类对应的表实体
	 */
	public static GOT_Table getTableEntity(Class<?> tableClass) {
		// Unlike getEntityId, no package check is made before the lookup.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
		return ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
	}

	/**
	 * @return 表标题，表不存在时返回表名称
	 */
	public static String getTableLabel(String tableName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		return table == null ? tableName : table.getLabel();
	}

	/**
	 * 获取字段标题，维度字段的数组项（字段.数组项）返回"字段标题.数组项标题"
	 *
	 * @return 字段标题，字段不存在时返回字段名称
	 */
	public static String getTableFieldLabel(String tableName, String fieldName) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		if (table == null) {
			return fieldName;
		}
		GOT_Table.TableField tableField = table.getTableFieldByName(fieldName);
		if (tableField != null) {
			return tableField.getLabel();
		}
		// Example: for "Amount.Local", which is not a field, the name splits at its last dot. If
		// Amount is a component field with an array item Local, the result is "<Amount
		// label>.<Local label>".
		int index = fieldName.lastIndexOf('.');
		// A name without a dot gives index -1, so no component lookup is made.
		GOT_Table.TableField componentField = index == -1 ? null : table.getTableFieldByName(fieldName.substring(0, index));
		if (componentField instanceof GOT_Table.TableFieldComponent) {
			GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_Table.TableFieldComponent) componentField)
					.getDataTypeArrayItem(fieldName.substring(index + 1));
			if (arrayItem != null) {
				return componentField.getLabel() + "." + arrayItem.getLabel();
			}
		}
		// Covers a missing field, a non-component prefix and an unknown array item alike.
		return fieldName;
	}

	/**
	 * @return 名称为propertyName的Property节点，不存在时返回null
	 */
	public static Element getProperty(Element element, String propertyName) {
		return GOTDom4jUtils.getProperty(element, propertyName);
	}
}
