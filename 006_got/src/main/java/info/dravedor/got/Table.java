/*
 * Holds a table's fields, its secondary indexes and a separate primary index, and converts names
 * between the dotted GOT form and the database form. Name lookups convert the argument to GOT form
 * first, so either form finds the same field or index. Id lookups skip a null id. The lists are
 * returned live, so callers add fields and indexes through them.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表结构：来自GOT数据字典（名称为GOT名称，如a.b.X）或数据库（名称为数据库名称，如a_b$X）
 */
public class Table {
	private final String tableId;
	private final String tableName;
	private final List<TableField> tableFields = new ArrayList<>();
	private final List<TableIndex> tableIndexs = new ArrayList<>();
	private TableIndex primaryIndex;

	public Table(String tableId, String tableName) {
		this.tableId = tableId;
		this.tableName = tableName;
	}

	public String getTableId() {
		return tableId;
	}

	public String getTableName() {
		return tableName;
	}

	public String getGOTTableName() {
		return toGOTName(tableName);
	}

	public String getDBTableName() {
		return toDBName(tableName);
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	/**
	 * 按名称查找字段，GOT名称与数据库名称均可
	 */
	public TableField getTableFieldByName(String fieldName) {
		String name = toGOTName(fieldName);
		// Compares GOT names, so the argument a_b$X matches a field stored as a.b.X or as a_b$X.
		return tableFields.stream().filter(field -> field.getGOTFieldName().equals(name)).findFirst().orElse(null);
	}

	public TableField getTableFieldById(String fieldId) {
		return tableFields.stream().filter(field -> fieldId != null && fieldId.equals(field.getFieldId())).findFirst().orElse(null);
	}

	/**
	 * @return 指定字段的前一个字段，没有时返回null
	 */
	public TableField getFirstTableField(TableField tableField) {
		// Gives null for the first field, and also for a field not in the list, where indexOf
		// gives -1.
		int index = tableFields.indexOf(tableField);
		return index > 0 ? tableFields.get(index - 1) : null;
	}

	/**
	 * @return 主键索引（不包含在{@link #getTableIndexs()}中）
	 */
	public TableIndex getPrimaryIndex() {
		return primaryIndex;
	}

	public void setPrimaryIndex(TableIndex primaryIndex) {
		this.primaryIndex = primaryIndex;
	}

	public List<TableIndex> getTableIndexs() {
		return tableIndexs;
	}

	/**
	 * 按名称查找索引，GOT名称与数据库名称均可
	 */
	public TableIndex getTableIndexByName(String indexName) {
		String name = toGOTName(indexName);
		return tableIndexs.stream().filter(index -> index.getGOTIndexName().equals(name)).findFirst().orElse(null);
	}

	public TableIndex getTableIndexById(String indexId) {
		return tableIndexs.stream().filter(index -> indexId != null && indexId.equals(index.getIndexId())).findFirst().orElse(null);
	}

	/**
	 * GOT名称转数据库名称：a.b.X转为a_b$X
	 */
	public static String toDBName(String name) {
		int index = name.lastIndexOf('.');
		return index < 0 ? name : name.substring(0, index).replace('.', '_') + "$" + name.substring(index + 1);
	}

	/**
	 * 数据库名称转GOT名称：a_b$X转为a.b.X
	 */
	public static String toGOTName(String name) {
		int index = name.lastIndexOf('$');
		// Every underscore before the last $ becomes a dot, e.g. a_b$X gives a.b.X and my_x$Y
		// gives my.x.Y; a name without $ is returned as is.
		return index < 0 ? name : name.substring(0, index).replace('_', '.') + "." + name.substring(index + 1);
	}
}
