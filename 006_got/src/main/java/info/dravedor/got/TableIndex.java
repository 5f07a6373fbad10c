/*
 * Describes one table index: its name, whether it is unique, the table it belongs to, and an
 * ordered list of indexed column names. Each name and column list is also offered in two converted
 * forms through Table's name conversion helpers. A column for an array item of a component field
 * is stored as field_item, and a side map links that combined name back to the item name, so
 * getArrayItem can tell such columns apart from plain ones. clone copies both collections.
 */
package info.dravedor.got;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 表索引；索引列为字段名称，Component维度项列为&lt;字段&gt;_&lt;维度项&gt;
 */
public class TableIndex implements Cloneable {
	public static final String PRIMARY = "PRIMARY";

	private final String indexId;
	private final String indexName;
	private final boolean unique;
	private String tableName;
	/**
	 * Column order is the order in which the columns were added, which is the column order of the
	 * index.
	 */
	private List<String> indexFields = new ArrayList<>();
	/**
	 * Keyed by the combined column name; plain columns added through addIndexField(String) get no
	 * entry, so their lookup returns null.
	 */
	private Map<String, String> arrayItems = new HashMap<>();

	public TableIndex(String tableName, String indexId, String indexName, boolean unique) {
		this.tableName = tableName;
		this.indexId = indexId;
		this.indexName = indexName;
		this.unique = unique;
	}

	public String getIndexId() {
		return indexId;
	}

	public String getIndexName() {
		return indexName;
	}

	public String getGOTIndexName() {
		return Table.toGOTName(indexName);
	}

	public String getDBIndexName() {
		return Table.toDBName(indexName);
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * 修改索引所在表（表被重命名时）
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDBTableName() {
		return Table.toDBName(tableName);
	}

	public boolean isUnique() {
		return unique;
	}

	/**
	 * Returns the internal list itself, so changes made through it show up in this index.
	 */
	public List<String> getIndexFields() {
		return indexFields;
	}

	public List<String> getGOTIndexFields() {
		return indexFields.stream().map(Table::toGOTName).collect(Collectors.toList());
	}

	public List<String> getDBIndexFields() {
		return indexFields.stream().map(Table::toDBName).collect(Collectors.toList());
	}

	public void addIndexField(String indexField) {
		indexFields.add(indexField);
	}

	/**
	 * 添加Component字段维度项的索引列
	 */
	public void addIndexField(String fieldName, String arrayItemName) {
		// Example: field "amount" with item "usd" gives column "amount_usd", and
		// getArrayItem("amount_usd") then returns "usd".
		String indexField = fieldName + "_" + arrayItemName;
		indexFields.add(indexField);
		arrayItems.put(indexField, arrayItemName);
	}

	/**
	 * @return 索引列对应的维度项名称，不是维度项列时返回null
	 */
	public String getArrayItem(String indexField) {
		return arrayItems.get(indexField);
	}

	@Override
	public TableIndex clone() {
		try {
			TableIndex tableIndex = (TableIndex) super.clone();
			// Fresh collections let the clone take further addIndexField calls without changing
			// the original; the name strings themselves are shared.
			tableIndex.indexFields = new ArrayList<>(indexFields);
			tableIndex.arrayItems = new HashMap<>(arrayItems);
			return tableIndex;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
