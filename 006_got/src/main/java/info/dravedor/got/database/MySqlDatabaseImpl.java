/*
 * Reads the current MySQL schema's base tables, columns and indexes from information_schema into
 * Table models, and changes the schema with DDL built from TableField, ArrayItem and TableIndex
 * models. A Component field maps to one column per array item, so creating, changing, dropping,
 * renaming and ordering it loop over its items, and lastColumnName gives the column that later
 * columns are placed after. Every public method is synchronized and shares one lazily reopened
 * JDBC connection and the inTransaction flag; beginTransaction must come before commitTransaction.
 * Statement and connection failures are rethrown as ERPException carrying the SQL or URL, except
 * on close, which only logs.
 */
package info.dravedor.got.database;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * MySQL/MariaDB数据库：通过information_schema读取当前库的表、列、索引，通过DDL修改结构
 */
class MySqlDatabaseImpl implements Database {

	private static Logger log = Logger.getLogger(MySqlDatabaseImpl.class);

	/**
	 * Views are excluded by the subquery. readTables appends an optional name filter and an ORDER
	 * BY, so rows arrive table by table in ordinal column order.
	 */
	private static final String COLUMNS_SQL = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_SCALE, IS_NULLABLE, EXTRA"
			+ " FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME IN"
			+ " (SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE')";

	/**
	 * Each row is one column of one index, so a multi-column index spans several rows; readTables
	 * orders them by SEQ_IN_INDEX to rebuild the column order.
	 */
	private static final String INDEXES_SQL = "SELECT TABLE_NAME, INDEX_NAME, NON_UNIQUE, COLUMN_NAME FROM information_schema.STATISTICS"
			+ " WHERE TABLE_SCHEMA = DATABASE()";

	private final String url;
	private final String user;
	private final String password;
	/**
	 * Only readerTables drops tables whose whole name matches one of these; readerTable does not
	 * apply them.
	 */
	private final List<Pattern> ignorePatterns;
	/**
	 * Null after close until the next connection() call reopens it.
	 */
	private Connection connection;
	/**
	 * Set between beginTransaction and commit or rollback; while set, connection() skips the
	 * validity check so the open transaction is not replaced by a fresh connection.
	 */
	private boolean inTransaction;

	MySqlDatabaseImpl(String url, String user, String password, List<String> ignoreRegexs) {
		this.url = url;
		this.user = user;
		this.password = password;
		// Compiling here makes an invalid regex fail construction with PatternSyntaxException.
		this.ignorePatterns = ignoreRegexs.stream().map(Pattern::compile).collect(Collectors.toList());
		// Connects at once, so an unreachable database fails construction with ERPException.
		connection();
	}

	/**
	 * 取得连接，连接失效且不在事务中时重新连接
	 */
	private synchronized Connection connection() {
		try {
			// isValid waits up to 5 seconds; outside a transaction a dead connection is closed and
			// replaced.
			if (connection == null || (!inTransaction && !connection.isValid(5))) {
				if (connection != null) {
					closeQuietly();
				}
				connection = DriverManager.getConnection(url, user, password);
			}
			return connection;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("连接数据库错误：%s", url), e);
		}
	}

	@Override
	public synchronized Collection<Table> readerTables() {
		return readTables(null).values().stream()
				.filter(table -> ignorePatterns.stream().noneMatch(pattern -> pattern.matcher(table.getTableName()).matches()))
				.collect(Collectors.toList());
	}

	@Override
	public synchronized Table readerTable(String tableName) {
		Map<String, Table> tables = readTables(tableName);
		// If toDBName's result differs in case from the stored TABLE_NAME, the key lookup misses
		// even though the case-insensitive SQL matched, so the first table read is returned;
		// nothing matched gives null.
		Table table = tables.get(Table.toDBName(tableName));
		return table != null || tables.isEmpty() ? table : tables.values().iterator().next();
	}

	/**
	 * 读取表结构，tableName为null时读取全部表，否则读取名称相同（不区分大小写）的表
	 */
	private Map<String, Table> readTables(String tableName) {
		// The clause is appended after each query's WHERE conditions (for columns, after the
		// subquery's closing parenthesis), so it filters the outer rows.
		String condition = tableName == null ? "" : " AND LOWER(TABLE_NAME) = LOWER(?)";
		Map<String, Table> tables = new LinkedHashMap<>();
		String parameter = tableName == null ? null : Table.toDBName(tableName);
		query(COLUMNS_SQL + condition + " ORDER BY TABLE_NAME, ORDINAL_POSITION", parameter, rs -> {
			// A table is created on its first column row; LinkedHashMap keeps the TABLE_NAME order
			// of the query.
			Table table = tables.computeIfAbsent(rs.getString("TABLE_NAME"), name -> new Table(null, name));
			String extra = rs.getString("EXTRA");
			// getLong and getInt return 0 for SQL NULL, so non-character columns get length 0 and
			// non-numeric ones scale 0; a LONGTEXT length of 4294967295 exceeds int and is clamped
			// to 2147483647.
			table.getTableFields().add(new TableField(table, null, rs.getString("COLUMN_NAME"),
					toGOTDataType(rs.getString("DATA_TYPE"), rs.getString("COLUMN_TYPE")), (int) Math.min(rs.getLong("CHARACTER_MAXIMUM_LENGTH"), Integer.MAX_VALUE),
					rs.getInt("NUMERIC_SCALE"), "YES".equals(rs.getString("IS_NULLABLE")),
					extra != null && extra.toLowerCase().contains("auto_increment")));
		});
		query(INDEXES_SQL + condition + " ORDER BY TABLE_NAME, INDEX_NAME, SEQ_IN_INDEX", parameter, rs -> {
			// Index rows for tables the column query did not return are skipped.
			Table table = tables.get(rs.getString("TABLE_NAME"));
			if (table == null) {
				return;
			}
			String indexName = rs.getString("INDEX_NAME");
			// The primary key is kept apart from the other indexes; later rows of the same index
			// find the existing TableIndex and only add their column.
			TableIndex tableIndex = TableIndex.PRIMARY.equals(indexName) ? table.getPrimaryIndex() : table.getTableIndexByName(indexName);
			if (tableIndex == null) {
				tableIndex = new TableIndex(table.getTableName(), null, indexName, rs.getInt("NON_UNIQUE") == 0);
				if (TableIndex.PRIMARY.equals(indexName)) {
					table.setPrimaryIndex(tableIndex);
				} else {
					table.getTableIndexs().add(tableIndex);
				}
			}
			tableIndex.addIndexField(rs.getString("COLUMN_NAME"));
		});
		return tables;
	}

	/**
	 * Types without a case here, such as float or json, give null.
	 */
	private static GOTDataType toGOTDataType(String dataType, String columnType) {
		switch (dataType.toLowerCase()) {
		case "varchar":
		case "char":
			return GOTDataType.String;
		case "bigint":
			return GOTDataType.Long;
		case "decimal":
		case "numeric":
			return GOTDataType.Decimal;
		case "date":
			return GOTDataType.Date;
		case "time":
			return GOTDataType.Time;
		case "datetime":
		case "timestamp":
			return GOTDataType.DateTime;
		case "bit":
			return GOTDataType.Boolean;
		case "tinyint":
			// TINYINT(1) reads back as Boolean, matching what columnDefinition writes for Boolean;
			// another width such as tinyint(4) is Enum.
			return columnType.toLowerCase().startsWith("tinyint(1)") ? GOTDataType.Boolean : GOTDataType.Enum;
		case "smallint":
		case "mediumint":
		case "int":
		case "integer":
			return GOTDataType.Enum;
		case "tinytext":
		case "text":
		case "mediumtext":
		case "longtext":
			return GOTDataType.Clob;
		case "tinyblob":
		case "blob":
		case "mediumblob":
		case "longblob":
		case "binary":
		case "varbinary":
			return GOTDataType.Blob;
		default:
			return null;
		}
	}

	/**
	 * @return 字段对应的列定义
	 */
	private static String columnDefinition(GOTDataType dataType, int maxLength, int scale, boolean allowNull, boolean autoIncrement) {
		// Only Date, Time and DateTime honour allowNull and only Long honours autoIncrement; Clob
		// and Blob are always nullable and the rest always NOT NULL with a default. Decimal with
		// scale 4 gives DECIMAL(26,4) NOT NULL DEFAULT 0. Component has no case and throws.
		switch (dataType) {
		case String:
			return String.format("VARCHAR(%s) NOT NULL DEFAULT ''", maxLength);
		case Long:
			return autoIncrement ? "BIGINT NOT NULL AUTO_INCREMENT" : "BIGINT NOT NULL DEFAULT 0";
		case Decimal:
			return String.format("DECIMAL(26,%s) NOT NULL DEFAULT 0", scale);
		case Date:
			return allowNull ? "DATE NULL" : "DATE NOT NULL";
		case Time:
			return allowNull ? "TIME NULL" : "TIME NOT NULL";
		case DateTime:
			return allowNull ? "DATETIME NULL" : "DATETIME NOT NULL";
		case Boolean:
			return "TINYINT(1) NOT NULL DEFAULT 0";
		case Enum:
			return "INT NOT NULL DEFAULT 0";
		case Clob:
			return "LONGTEXT NULL";
		case Blob:
			return "LONGBLOB NULL";
		default:
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型【%s】没有对应的数据库列类型", dataType));
		}
	}

	private static String columnDefinition(TableField tableField) {
		return columnDefinition(tableField.getDataType(), tableField.getMax_length(), tableField.getScale(), tableField.isAllowNull(),
				tableField.isAutoIncrement());
	}

	private static String columnDefinition(ArrayItem arrayItem) {
		// Array item columns are never nullable or auto-increment.
		return columnDefinition(arrayItem.getDataType(), arrayItem.getMax_length(), arrayItem.getScale(), false, false);
	}

	/**
	 * @return 字段在数据库中的最后一列（Component字段为最后一个维度项列），没有时返回null
	 */
	private static String lastColumnName(TableField tableField) {
		if (tableField.getDataType() != GOTDataType.Component) {
			return tableField.getDBFieldName();
		}
		List<ArrayItem> arrayItems = tableField.getArrayItems();
		// A Component without items has no column, so null is returned and exitColumn reports it
		// absent.
		return arrayItems.isEmpty() ? null : arrayItems.get(arrayItems.size() - 1).getDBFieldName();
	}

	@Override
	public synchronized boolean exitTable(String tableName) {
		// The name match ignores case and is limited to the current schema.
		return queryInt("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND LOWER(TABLE_NAME) = LOWER(?)",
				Table.toDBName(tableName)) > 0;
	}

	private boolean exitColumn(String tableName, String columnName) {
		return columnName != null && queryInt("SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND LOWER(TABLE_NAME) = LOWER(?) AND LOWER(COLUMN_NAME) = LOWER(?)", tableName, columnName) > 0;
	}

	@Override
	public synchronized boolean exitColumn(TableField tableField) {
		// A Component field counts as present when its last item's column exists.
		return exitColumn(tableField.getTable().getDBTableName(), lastColumnName(tableField));
	}

	@Override
	public synchronized boolean exitColumn(ArrayItem arrayItem) {
		return exitColumn(arrayItem.getTableField().getTable().getDBTableName(), arrayItem.getDBFieldName());
	}

	@Override
	public synchronized boolean exitIndex(TableIndex tableIndex) {
		return queryInt("SELECT COUNT(*) FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND LOWER(TABLE_NAME) = LOWER(?) AND LOWER(INDEX_NAME) = LOWER(?)", tableIndex.getDBTableName(), tableIndex.getDBIndexName()) > 0;
	}

	@Override
	public synchronized void createTable(Table table) {
		List<String> definitions = new ArrayList<>();
		// Model field order becomes column order, with a Component expanded into its items in
		// order.
		for (TableField tableField : table.getTableFields()) {
			if (tableField.getDataType() == GOTDataType.Component) {
				tableField.getArrayItems().forEach(item -> definitions.add(quote(item.getDBFieldName()) + " " + columnDefinition(item)));
			} else {
				definitions.add(quote(tableField.getDBFieldName()) + " " + columnDefinition(tableField));
			}
		}
		// Only the primary key goes inside CREATE TABLE; secondary indexes are created afterwards,
		// one statement each.
		if (table.getPrimaryIndex() != null) {
			definitions.add("PRIMARY KEY (" + quote(table.getPrimaryIndex().getDBIndexFields()) + ")");
		}
		execute(String.format("CREATE TABLE %s (%s) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4", quote(table.getDBTableName()),
				String.join(", ", definitions)));
		table.getTableIndexs().forEach(this::createIndex);
	}

	@Override
	public synchronized void dropTable(String tableName) {
		execute("DROP TABLE " + quote(Table.toDBName(tableName)));
	}

	@Override
	public synchronized void renameTable(String tableName, String newTableName) {
		execute(String.format("RENAME TABLE %s TO %s", quote(Table.toDBName(tableName)), quote(Table.toDBName(newTableName))));
	}

	/**
	 * @return 列位置子句：anchor为null时按firstIfNull决定是否作为第一列，anchor列不存在时追加到最后
	 */
	private String position(String tableName, String anchor, boolean firstIfNull) {
		// An empty clause makes ADD COLUMN append at the end of the table.
		if (anchor == null) {
			return firstIfNull ? " FIRST" : "";
		}
		return exitColumn(tableName, anchor) ? " AFTER " + quote(anchor) : "";
	}

	private void addColumn(String tableName, String columnName, String definition, String position) {
		execute(String.format("ALTER TABLE %s ADD COLUMN %s %s%s", quote(tableName), quote(columnName), definition, position));
	}

	@Override
	public synchronized void createColumn(TableField tableField, TableField beforeColumn) {
		String tableName = tableField.getTable().getDBTableName();
		// A null beforeColumn puts the field first; otherwise it follows beforeColumn's last
		// column (a Component's last item), or goes last if that column does not exist.
		String position = beforeColumn == null ? " FIRST" : position(tableName, lastColumnName(beforeColumn), false);
		if (tableField.getDataType() != GOTDataType.Component) {
			addColumn(tableName, tableField.getDBFieldName(), columnDefinition(tableField), position);
			return;
		}
		for (ArrayItem arrayItem : tableField.getArrayItems()) {
			addColumn(tableName, arrayItem.getDBFieldName(), columnDefinition(arrayItem), position);
			// Each later item is placed right after the previous one, so items A, B, C added after
			// column X end up as X, A, B, C.
			position = " AFTER " + quote(arrayItem.getDBFieldName());
		}
	}

	@Override
	public synchronized void createColumn(ArrayItem arrayItem, ArrayItem beforeColumn) {
		String tableName = arrayItem.getTableField().getTable().getDBTableName();
		// Unlike the overloads taking a TableField, a null beforeColumn here appends the column at
		// the end instead of putting it first.
		addColumn(tableName, arrayItem.getDBFieldName(), columnDefinition(arrayItem),
				position(tableName, beforeColumn == null ? null : beforeColumn.getDBFieldName(), false));
	}

	@Override
	public synchronized void createColumn(ArrayItem arrayItem, TableField beforeColumn) {
		String tableName = arrayItem.getTableField().getTable().getDBTableName();
		addColumn(tableName, arrayItem.getDBFieldName(), columnDefinition(arrayItem),
				beforeColumn == null ? " FIRST" : position(tableName, lastColumnName(beforeColumn), false));
	}

	private void changeColumn(String tableName, String columnName, String newColumnName, String definition, String position) {
		// CHANGE COLUMN takes the old name, the new name and a full definition; passing the same
		// name twice only redefines the column.
		execute(String.format("ALTER TABLE %s CHANGE COLUMN %s %s %s%s", quote(tableName), quote(columnName), quote(newColumnName), definition,
				position));
	}

	@Override
	public synchronized void changeColumn(TableField tableField) {
		if (tableField.getDataType() == GOTDataType.Component) {
			tableField.getArrayItems().forEach(this::changeColumn);
			return;
		}
		// The empty position keeps the column where it is.
		changeColumn(tableField.getTable().getDBTableName(), tableField.getDBFieldName(), tableField.getDBFieldName(),
				columnDefinition(tableField), "");
	}

	@Override
	public synchronized void changeColumn(ArrayItem arrayItem) {
		changeColumn(arrayItem.getTableField().getTable().getDBTableName(), arrayItem.getDBFieldName(), arrayItem.getDBFieldName(),
				columnDefinition(arrayItem), "");
	}

	@Override
	public synchronized void dropColumn(TableField tableField) {
		if (tableField.getDataType() == GOTDataType.Component) {
			tableField.getArrayItems().forEach(this::dropColumn);
			return;
		}
		execute(String.format("ALTER TABLE %s DROP COLUMN %s", quote(tableField.getTable().getDBTableName()), quote(tableField.getDBFieldName())));
	}

	@Override
	public synchronized void dropColumn(ArrayItem arrayItem) {
		execute(String.format("ALTER TABLE %s DROP COLUMN %s", quote(arrayItem.getTableField().getTable().getDBTableName()),
				quote(arrayItem.getDBFieldName())));
	}

	@Override
	public synchronized void renameColumn(TableField tableField, String newFieldName) {
		// The new column name comes from a clone given the new field name, while the original
		// still supplies the old name and the unchanged definition.
		TableField renamed = tableField.clone();
		renamed.setFieldName(newFieldName);
		if (tableField.getDataType() == GOTDataType.Component) {
			// Items are paired by index, so the clone's items must be in the same order as the
			// original's.
			for (int i = 0; i < tableField.getArrayItems().size(); i++) {
				ArrayItem arrayItem = tableField.getArrayItems().get(i);
				changeColumn(tableField.getTable().getDBTableName(), arrayItem.getDBFieldName(), renamed.getArrayItems().get(i).getDBFieldName(),
						columnDefinition(arrayItem), "");
			}
			return;
		}
		changeColumn(tableField.getTable().getDBTableName(), tableField.getDBFieldName(), renamed.getDBFieldName(), columnDefinition(tableField), "");
	}

	@Override
	public synchronized void renameColumn(ArrayItem arrayItem, String newFieldName, String newItemName) {
		// The new column name is read from a clone given both new names; the definition comes from
		// the original item.
		ArrayItem renamed = arrayItem.clone();
		renamed.getTableField().setFieldName(newFieldName);
		renamed.setItemName(newItemName);
		changeColumn(arrayItem.getTableField().getTable().getDBTableName(), arrayItem.getDBFieldName(), renamed.getDBFieldName(),
				columnDefinition(arrayItem), "");
	}

	@Override
	public synchronized void createIndex(TableIndex tableIndex) {
		String columns = quote(tableIndex.getDBIndexFields());
		// A primary key cannot be made with CREATE INDEX, so it is added through ALTER TABLE.
		if (TableIndex.PRIMARY.equals(tableIndex.getDBIndexName())) {
			execute(String.format("ALTER TABLE %s ADD PRIMARY KEY (%s)", quote(tableIndex.getDBTableName()), columns));
		} else {
			execute(String.format("CREATE %sINDEX %s ON %s (%s)", tableIndex.isUnique() ? "UNIQUE " : "", quote(tableIndex.getDBIndexName()),
					quote(tableIndex.getDBTableName()), columns));
		}
	}

	@Override
	public synchronized void dropIndex(TableIndex tableIndex) {
		dropIndex(tableIndex.getDBTableName(), tableIndex.getDBIndexName());
	}

	@Override
	public synchronized void dropIndex(String tableName, String indexName) {
		// indexName is compared with PRIMARY as passed, before toDBName is applied.
		if (TableIndex.PRIMARY.equals(indexName)) {
			execute(String.format("ALTER TABLE %s DROP PRIMARY KEY", quote(Table.toDBName(tableName))));
		} else {
			execute(String.format("DROP INDEX %s ON %s", quote(Table.toDBName(indexName)), quote(Table.toDBName(tableName))));
		}
	}

	@Override
	public synchronized int maximumLength(String tableName, String columnName) {
		// CHAR_LENGTH counts characters, not bytes; an empty table or all-NULL column gives 0
		// through COALESCE.
		return queryInt(String.format("SELECT COALESCE(MAX(CHAR_LENGTH(%s)), 0) FROM %s", quote(Table.toDBName(columnName)),
				quote(Table.toDBName(tableName))));
	}

	@Override
	public synchronized int maximumScale(String tableName, String columnName) {
		String column = quote(Table.toDBName(columnName));
		// Counts decimal places actually used: 12.3400 becomes "12.3400", then "3400" after the
		// last dot, then "34" once trailing zeros are trimmed, giving 2. The %% yields a literal %
		// for LIKE, so values without a dot are skipped; if none has one the result is 0.
		return queryInt(String.format("SELECT COALESCE(MAX(LENGTH(TRIM(TRAILING '0' FROM SUBSTRING_INDEX(CAST(%s AS CHAR), '.', -1)))), 0)"
				+ " FROM %s WHERE CAST(%s AS CHAR) LIKE '%%.%%'", column, quote(Table.toDBName(tableName)), column));
	}

	@Override
	public synchronized boolean isUniqueColumn(String tableName, String[] columnNames) {
		if (columnNames.length == 0) {
			// With no columns every row equals every other, so only tables with 0 or 1 rows count
			// as unique.
			return getRowCount(tableName) <= 1;
		}
		String columns = quote(Arrays.stream(columnNames).map(Table::toDBName).collect(Collectors.toList()));
		// Counts groups of duplicate values: values a, a, b form one group with COUNT 2, the count
		// is 1 and the result is false.
		return queryInt(String.format("SELECT COUNT(*) FROM (SELECT 1 FROM %s GROUP BY %s HAVING COUNT(*) > 1) t",
				quote(Table.toDBName(tableName)), columns)) == 0;
	}

	@Override
	public synchronized int getRowCount(String tableName) {
		return queryInt("SELECT COUNT(*) FROM " + quote(Table.toDBName(tableName)));
	}

	@Override
	public synchronized void synchronizeColumnOrder(Table table) {
		String tableName = table.getDBTableName();
		// Each existing column is rewritten with its model definition and moved: the first goes
		// FIRST, each later one after the previous. Missing columns are skipped without moving the
		// anchor, so fields A, B (missing), C give A FIRST, then C AFTER A.
		String position = " FIRST";
		for (TableField tableField : table.getTableFields()) {
			List<String[]> columns = new ArrayList<>();
			if (tableField.getDataType() == GOTDataType.Component) {
				tableField.getArrayItems().forEach(item -> columns.add(new String[] { item.getDBFieldName(), columnDefinition(item) }));
			} else {
				columns.add(new String[] { tableField.getDBFieldName(), columnDefinition(tableField) });
			}
			for (String[] column : columns) {
				if (exitColumn(tableName, column[0])) {
					changeColumn(tableName, column[0], column[0], column[1], position);
					position = " AFTER " + quote(column[0]);
				}
			}
		}
	}

	@Override
	public synchronized void beginTransaction() {
		try {
			// Turning off autocommit starts the transaction; the flag is set only once that
			// succeeds.
			connection().setAutoCommit(false);
			inTransaction = true;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, "开启数据库事务错误", e);
		}
	}

	@Override
	public synchronized void commitTransaction() {
		try {
			// Uses the field directly, so a connection must already exist from beginTransaction;
			// autocommit is restored after the commit.
			connection.commit();
			connection.setAutoCommit(true);
			inTransaction = false;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, "提交数据库事务错误", e);
		}
	}

	@Override
	public synchronized void rollbackTransaction() {
		try {
			// Outside a transaction nothing is rolled back and only the flag is cleared.
			if (inTransaction) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
			inTransaction = false;
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, "回滚数据库事务错误", e);
		}
	}

	@Override
	public synchronized void close() {
		closeQuietly();
		// Clearing the field makes the next operation reconnect through connection().
		connection = null;
	}

	private void closeQuietly() {
		try {
			connection.close();
		} catch (SQLException e) {
			log.debug("关闭数据库连接错误", e);
		}
	}

	private static String quote(String identifier) {
		// A backtick inside a name is doubled, so a`b becomes `a``b`.
		return "`" + identifier.replace("`", "``") + "`";
	}

	private static String quote(List<String> identifiers) {
		return identifiers.stream().map(MySqlDatabaseImpl::quote).collect(Collectors.joining(", "));
	}

	private void execute(String sql) {
		// Logged at debug before running; on failure the SQL also goes into the exception message.
		log.debug(sql);
		try (Statement statement = connection().createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行SQL错误：%s", sql), e);
		}
	}

	private interface RowHandler {
		void handle(ResultSet rs) throws SQLException;
	}

	/**
	 * Binds at most one parameter, at position 1; a null parameter binds nothing, matching
	 * readTables's empty condition when all tables are read.
	 */
	private void query(String sql, String parameter, RowHandler handler) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			if (parameter != null) {
				statement.setString(1, parameter);
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					handler.handle(rs);
				}
			}
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行SQL错误：%s", sql), e);
		}
	}

	/**
	 * 执行返回单个整数的查询
	 */
	private int queryInt(String sql, String... parameters) {
		try (PreparedStatement statement = connection().prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setString(i + 1, parameters[i]);
			}
			try (ResultSet rs = statement.executeQuery()) {
				// A query with no row gives 0.
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("执行SQL错误：%s", sql), e);
		}
	}
}
