/*
 * Static lookups over table metadata. Table names come from the GOTLocator entity files of type
 * Table, and field lists come from Dom4jHelp, which is always called with null as its first
 * argument. Each list method has an overload that adds an optional name prefix, matched without
 * regard to case. findDataTypeFields chains two Dom4jHelp lookups: it first resolves the data-type
 * table name for a table and field, then lists that table's data-type fields. The class keeps no
 * state of its own; updateTablePath only writes one preference value.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.internal.ui.JavaPlugin;

/**
 * @Description 表辅助类
 */
public class TableHelper {

	/**
	 * 
	 * @param tableName
	 *            表名称
	 * @return
	 */
	public static List<String> getFields(String tableName) {
		// A null prefix takes the unfiltered branch, so every key of the field map is returned.
		return getFields(tableName, null);
	}

	/**
	 * 
	 * @param tableName
	 *            表名称
	 * @param prefix
	 *            字段名称开头过滤器
	 * @return
	 */
	public static List<String> getFields(String tableName, String prefix) {
		// Only the keys of the returned map are used, and their order is the map's own key order.
		// A null map gives an empty list, not null.
		Map<String, List<String>> map = Dom4jHelp.getField(null, tableName);
		List<String> fields = new ArrayList<String>();
		if (map != null) {
			Iterator<String> it = map.keySet().iterator();
			if (prefix == null || prefix.equals("")) {
				while (it.hasNext()) {
					fields.add(it.next());
				}
				return fields;
			} else {
				while (it.hasNext()) {
					String field = it.next();
					// Both sides are lowercased, so prefix "ID" keeps both "id" and "IdCard".
					if (field.toLowerCase().startsWith(prefix.toLowerCase())) {
						fields.add(field);
					}
				}
				return fields;
			}
		}
		return fields;
	}

	/**
	 * 
	 * @return 取得所有表名称
	 */
	public static List<String> getTableName() {
		return getTableName(null);
	}

	/**
	 * 列出实体表
	 * 
	 * @param startWith
	 *            为空时列出所有，否则只列出对应前缀的实体
	 * @return 映射实体列表
	 */
	public static List<String> getTableName(String startWith) {
		List<String> mappingEntityNames = new ArrayList<String>();
		Map<String, File> entityFiles = ((GOTLocator) ObjectContainer.getInstance(GOTLocator.class))
				.getEntityFiles(EntityType.Table);
		Iterator<Map.Entry<String, File>> iterator = entityFiles.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, File> entry = iterator.next();
			// Dots become underscores before the filter runs, so key "sys.user" is both matched
			// and returned as "sys_user". A blank or whitespace-only startWith keeps every entry.
			String mappingEntityName = entry.getKey().replace(".", "_");
			if (StringUtils.isNotBlank(startWith)) {
				if (!mappingEntityName.toLowerCase().startsWith(startWith.toLowerCase())) {
					continue;
				}
			}
			mappingEntityNames.add(mappingEntityName);
		}
		return mappingEntityNames;
	}

	/**
	 * 修改表所在的路径并保存到首选项里面
	 */
	public static void updateTablePath(String pathType, String tablePath) {
		// The value is stored under the key pathType in the JDT UI plugin's preference store, so a
		// reader must use the same key.
		JavaPlugin.getDefault().getPreferenceStore().setValue(pathType, tablePath);
	}

	/**
	 * 
	 * @param childtablename
	 *            表名称
	 * @return 表的数据类型字段
	 */
	public static List<String> getDataTypeFields(String childtablename) {
		List<String> fields = Dom4jHelp.getDataTypeFields(null, childtablename);
		return fields;
	}

	/**
	 * 
	 * @param childtablename
	 *            表名称
	 * @param prefix
	 *            表字段过滤前缀
	 * @return 表的数据类型
	 */
	public static List<String> getDataTypeFields(String childtablename, String prefix) {
		List<String> list = new ArrayList<String>();
		List<String> fields = getDataTypeFields(childtablename);
		// The prefix is trimmed both for this check and for the match, so " Am " becomes "am" and
		// keeps "amount". With no prefix, the list from the one-argument overload is returned as
		// it is, not copied into list.
		if (prefix == null || "".equals(prefix.trim())) {
			return fields;
		} else {
			for (String field : fields) {
				if (field.toLowerCase().startsWith(prefix.trim().toLowerCase())) {
					list.add(field);
				}
			}
			return list;
		}
	}

	/**
	 * 
	 * @param tableName
	 *            表名称
	 * @param fieldName
	 *            字段名称
	 * @return 查找字段的数据类型字段
	 */
	public static List<String> findDataTypeFields(String tableName, String fieldName) {
		List<String> fields = new ArrayList<String>();
		String childtablename = getDataTypeTableName(tableName, fieldName);
		// The empty list made above is replaced by whatever getDataTypeFields returns for the
		// resolved table.
		fields = getDataTypeFields(childtablename);
		return fields;
	}

	/**
	 * 
	 * @param tableName
	 *            表名称
	 * @param prefix
	 *            字段名称
	 * @return 数据类型表名称
	 */
	public static String getDataTypeTableName(String tableName, String prefix) {
		String dataTypeTableName = Dom4jHelp.getDataTypeTableName(null, tableName, prefix);
		return dataTypeTableName;
	}
}
