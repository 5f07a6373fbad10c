/*
 * Converts GOT table and field names to database names, using one shared rule for both.
 */
package dravedor.erp.gotmodel.table;

/**
 * GOT名称与数据库（及Hibernate映射）名称的转换：带命名空间的名称a.b.X对应a_b$X，其他名称不变
 */
public final class DatabaseHelper {

	/**
	 * @return 表实体名称对应的数据库表名
	 */
	public static String getTableName(String tableName) {
		return toDBName(tableName);
	}

	/**
	 * @return 表字段名称对应的数据库列名（及映射属性名）
	 */
	public static String getFieldName(String fieldName) {
		return toDBName(fieldName);
	}

	private static String toDBName(String name) {
		int index = name.lastIndexOf('.');
		// Only the last dot becomes $, e.g. a.b.X gives a_b$X, while Customer stays Customer.
		return index < 0 ? name : name.substring(0, index).replace('.', '_') + "$" + name.substring(index + 1);
	}
}
