/*
 * Reads GOT entity XML files for tables and data types and answers field queries over them.
 * readEntity resolves a name to an entity file through a GOTLocator, falling back to the
 * registered locator and to entity names with dots replaced by underscores. getField maps each
 * table field's mapping name to its type and extended data type, and getDataTypeTableName uses
 * that map to find a Component field's data type. getDataTypeFields lists the array item names of
 * a data type.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 读取GOT实体XML中的表字段和Component数据类型的数组项
 */
public class Dom4jHelp {

	/**
	 * 表的字段
	 * 
	 * @param locator
	 *            GOT实体定位器，为null时取已注册的
	 * @param tableName
	 *            表的映射实体名（方案表为“方案名_表名”）
	 * @return &lt;字段的映射名, [字段类型, 扩展的数据类型]&gt;，表不存在时返回null
	 */
	public static Map<String, List<String>> getField(GOTLocator locator, String tableName) {
		Element table = readEntity(locator, EntityType.Table, tableName);
		if (table == null) {
			return null;
		}
		Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
		for (Object node : table.selectNodes("./TableFields/TableField")) {
			Element field = (Element) node;
			// Each value is a two-item list, the type at index 0 and the Extends property at index
			// 1; the LinkedHashMap keeps XML order, and two fields with the same mapping name
			// leave only the later one.
			fields.put(getMappingFieldName(field.attributeValue("name")),
					Arrays.asList(field.attributeValue("type"), GOTDom4jUtils.getPropertyValue(field, "Extends")));
		}
		return fields;
	}

	/**
	 * @return Component数据类型的数组项名称，数据类型不存在时为空
	 */
	public static List<String> getDataTypeFields(GOTLocator locator, String dataTypeName) {
		List<String> items = new ArrayList<String>();
		Element dataType = readEntity(locator, EntityType.DataType, dataTypeName);
		if (dataType != null) {
			for (Object item : dataType.selectNodes("./DataTypeArray/DataTypeArrayItem")) {
				items.add(((Element) item).attributeValue("name"));
			}
		}
		return items;
	}

	/**
	 * @return 表中Component类型字段扩展的数据类型名，字段不存在或不是Component类型时返回null
	 */
	public static String getDataTypeTableName(GOTLocator locator, String tableName, String fieldName) {
		Map<String, List<String>> fields = getField(locator, tableName);
		List<String> field = fields == null ? null : fields.get(fieldName);
		// Index 0 is the field type and index 1 the Extends value, as getField stores them.
		return field != null && "Component".equals(field.get(0)) ? field.get(1) : null;
	}

	/**
	 * 字段在Hibernate映射中的名称：扩展字段“命名空间.名称”映射为“命名空间_名称”加“$”
	 */
	private static String getMappingFieldName(String fieldName) {
		// A name without a dot needs no mapping.
		if (!fieldName.contains(".")) {
			return fieldName;
		}
		String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
		// Only the last dot separates the name; e.g. "a.b.c" has namespace "a.b" and gives
		// "a_b$c".
		return namespace.replace(".", "_") + "$" + fieldName.substring(fieldName.lastIndexOf(".") + 1);
	}

	/**
	 * @param name
	 *            实体名或映射实体名（“.”换为“_”）
	 * @return 实体XML的根节点，实体不存在时返回null
	 */
	private static Element readEntity(GOTLocator locator, EntityType entityType, String name) {
		// A null or empty name returns null without consulting any locator.
		if (name == null || "".equals(name)) {
			return null;
		}
		if (locator == null) {
			locator = ObjectContainer.getInstance(GOTLocator.class);
		}
		File file = locator.getEntityFile(entityType, name);
		if (file == null) {
			// When no file is found by exact name, every entity name is compared with dots
			// replaced by underscores, so "x_y" finds entity "x.y"; the last match in iteration
			// order wins.
			for (Map.Entry<String, File> entry : locator.getEntityFiles(entityType).entrySet()) {
				if (entry.getKey().replace(".", "_").equals(name)) {
					file = entry.getValue();
				}
			}
		}
		// A located file that does not exist on disk is treated as missing too.
		return file == null || !file.exists() ? null : FileUtils.readFileToDocument(file).getRootElement();
	}
}
