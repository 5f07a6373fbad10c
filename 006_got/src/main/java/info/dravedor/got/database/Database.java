/*
 * Declares schema operations on a relational database: reading tables; checking whether tables,
 * columns and indexes exist; creating, altering, renaming and dropping them; and reordering
 * columns to match a Table. Column operations come in pairs, one for plain fields and one for
 * array items of a field. Further queries report the longest string, the largest used scale, the
 * uniqueness of a column set and the row count of existing data. Transaction begin, commit,
 * rollback and close are left to implementations.
 */
package info.dravedor.got.database;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;

import java.util.Collection;

/**
 * 数据库结构的读取与修改；表、列、索引名称均为数据库名称（表名不区分大小写）
 */
public interface Database {

	/**
	 * @return 数据库中的全部表（忽略名称匹配忽略规则的表）
	 */
	Collection<Table> readerTables();

	/**
	 * @return 表结构，不存在时返回null
	 */
	Table readerTable(String tableName);

	/**
	 * True when a table with this name exists; by the interface rule, table names match without
	 * regard to case.
	 */
	boolean exitTable(String tableName);

	boolean exitColumn(TableField tableField);

	boolean exitColumn(ArrayItem arrayItem);

	boolean exitIndex(TableIndex tableIndex);

	void createTable(Table table);

	void dropTable(String tableName);

	void renameTable(String tableName, String newTableName);

	/**
	 * 新增列，位于beforeColumn之后；beforeColumn为null时作为第一列，不存在时追加到最后
	 */
	void createColumn(TableField tableField, TableField beforeColumn);

	/**
	 * 新增维度项列，位于beforeColumn之后；beforeColumn为null或不存在时追加到最后
	 */
	void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn);

	/**
	 * 新增维度项列，位于beforeColumn之后；beforeColumn为null时作为第一列，不存在时追加到最后
	 */
	void createColumn(ArrayItem arrayItem, TableField beforeColumn);

	/**
	 * 按字段定义修改列（类型、长度、小数位数、是否为空及名称大小写）
	 */
	void changeColumn(TableField tableField);

	void changeColumn(ArrayItem arrayItem);

	void dropColumn(TableField tableField);

	void dropColumn(ArrayItem arrayItem);

	void renameColumn(TableField tableField, String newFieldName);

	/**
	 * Takes both a new field name and a new item name for the array item column.
	 */
	void renameColumn(ArrayItem arrayItem, String newFieldName, String newItemName);

	void createIndex(TableIndex tableIndex);

	void dropIndex(TableIndex tableIndex);

	void dropIndex(String tableName, String indexName);

	/**
	 * @return 列中字符串的最大长度
	 */
	int maximumLength(String tableName, String columnName);

	/**
	 * @return 列中数值实际使用的最大小数位数
	 */
	int maximumScale(String tableName, String columnName);

	/**
	 * @return 列组合的值是否唯一
	 */
	boolean isUniqueColumn(String tableName, String[] columnNames);

	int getRowCount(String tableName);

	/**
	 * 按表字段顺序调整数据库列的顺序
	 */
	void synchronizeColumnOrder(Table table);

	void beginTransaction();

	void commitTransaction();

	void rollbackTransaction();

	void close();
}
