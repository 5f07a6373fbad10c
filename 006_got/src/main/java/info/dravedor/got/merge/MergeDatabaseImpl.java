/*
 * Compares table structures held in data dictionaries with each other and with a live database
 * schema, and alters the database to match. When two dictionaries are compared, tables are paired
 * by id. When a dictionary is compared with the database, tables are paired by GOT table name.
 * Fields, component array items and indexes are then paired the same way inside each table.
 * Findings and applied changes are reported through ProgressMonitor.onWorked; every entry point
 * that takes a monitor calls onStart first, routes failures to onException and calls onComplete in
 * a finally block. modifyDatabase applies a source-to-target change in one transaction through
 * private phases that run in the order drop, rename, add, change, index, while syncDatabaseTable
 * alters one table straight from a dictionary table and throws on conflicts.
 */
package info.dravedor.got.merge;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableField.ArrayItem;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.utils.GOTPropertyUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Holds no instance state apart from the static logger, so each call works only on its arguments
 * and the Database, Datadictionary and ProgressMonitor objects it is handed.
 */
class MergeDatabaseImpl implements MergeDatabase {

	private static Logger log = Logger.getLogger(MergeDatabaseImpl.class);

	/**
	 * Reads the dictionary tables and the database tables on two async tasks, joins them with
	 * thenAcceptBoth, then runs the dictionary-to-database and database-to-dictionary checks as
	 * two further concurrent tasks. The outer get() blocks the caller until all of that finishes,
	 * so onComplete in the finally block is reached only after the last onWorked call. Both
	 * directions iterate with parallelStream, so the monitor receives onWorked from several
	 * threads at once and must tolerate concurrent calls. A failure while reading either side
	 * surfaces from the outer get() as an ExecutionException and reaches onException through the
	 * outer catch.
	 */
	@Override
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitor monitor) {
		log.info("validateGotDatabase...");
		final long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();

			// The two readers are independent, so supplyAsync runs them in parallel on the common
			// fork-join pool; the combining lambda starts only once both collections exist.
			CompletableFuture.supplyAsync(() -> {
				log.debug("reader Datadictionary Tables");
				Collection<Table> datadictionaryTables = datadictionary.readerTables();
				return datadictionaryTables;
			}).thenAcceptBoth(CompletableFuture.supplyAsync(() -> {
				log.debug("reader Database Tables");
				Collection<Table> databaseTables = database.readerTables();
				return databaseTables;
			}), (datadictionaryTables, databaseTables) -> {
				long startTimeMills = System.currentTimeMillis();
				try {
					// allOf(...).get() waits for both directions. An exception thrown inside
					// either task, such as a duplicate key from toMap, arrives as an
					// ExecutionException, is reported to the monitor, and the timing log below
					// still runs.
					CompletableFuture.allOf(
							CompletableFuture.runAsync(() -> {
								// Indexes database tables by GOT name for direct lookup.
								// Collectors.toMap throws IllegalStateException if two tables
								// share a GOT name, which fails this direction's task. A
								// dictionary table with no entry gets null and is reported as
								// missing by the callee.
								final Map<String, Table> databaseTableMap = databaseTables.stream()
										.collect(Collectors.toMap(table -> table.getGOTTableName(), table -> table));
								datadictionaryTables.parallelStream().forEach(datadictionaryTable -> {
									Table databaseTable = databaseTableMap.get(datadictionaryTable.getGOTTableName());
									doValidateGotTableToDatabase(datadictionaryTable, databaseTable, monitor);
								});
							}),
							CompletableFuture.runAsync(() -> {
								// Mirror of the map above, keyed by dictionary GOT names, so a
								// database table without a dictionary counterpart is passed with a
								// null dictionary table and reported as absent from got.
								final Map<String, Table> datadictionaryTableMap = datadictionaryTables.stream()
										.collect(Collectors.toMap(table -> table.getGOTTableName(), table -> table));
								databaseTables.parallelStream().forEach(databaseTable -> {
									Table datadictionaryTable = datadictionaryTableMap.get(databaseTable.getGOTTableName());
									doValidateDatabaseTableToGot(databaseTable, datadictionaryTable, monitor);
								});
							})).get();
				} catch (final ExecutionException | InterruptedException e1) {
					monitor.onException(e1);
				}
				log.debug(String.format("database <--> got compare %s ms", (System.currentTimeMillis() - startTimeMills)));
			}).get();

		} catch (final Exception e) {
			monitor.onException(e);
		} finally {
			// onComplete runs on every path, after normal completion or after onException, so a
			// monitor receives one closing call per invocation.
			monitor.onComplete();
		}
		log.info(String.format("validateGotDatabase finish %s ms", (System.currentTimeMillis() - startTimeMillis)));
	}

	/**
	 * Checks one dictionary table against its database counterpart and reports each difference
	 * through onWorked; a null database table yields only the single missing-table report in the
	 * else branch. Fields are matched by DB field name, component fields by one column per array
	 * item, and indexes by DB index name. A type mismatch or a missing column ends that field's
	 * checks with continue, so length, scale and nullability are compared only between columns of
	 * the same type.
	 */
	private void doValidateGotTableToDatabase(Table datadictionaryTable, Table databaseTale, ProgressMonitor monitor) {
		if (databaseTale != null) {
			final TableIndex pk_datadictionary = datadictionaryTable.getPrimaryIndex();
			final TableIndex pk_database = databaseTale.getPrimaryIndex();
			// Reports a mismatch when either side lacks a primary index, so two tables that both
			// have none are still reported; otherwise only the index names are compared, not their
			// columns.
			if (pk_datadictionary == null || pk_database == null || !pk_datadictionary.getIndexName().equals(pk_database.getIndexName())) {
				monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】主键索引不一致", datadictionaryTable.getTableName()));
			}

			final List<TableField> datadictionaryFields = datadictionaryTable.getTableFields();
			for (final TableField datadictionaryField : datadictionaryFields) {
				TableField databaseField;
				// A Component field has no column of its own: each array item is stored in a
				// column named '<DBFieldName>_<itemName>', so field 'amt' with items 'a' and 'b'
				// is checked as columns 'amt_a' and 'amt_b'.
				if (datadictionaryField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> datadictionaryArrayItems = datadictionaryField.getArrayItems();
					for (final ArrayItem datadictionaryArrayItem : datadictionaryArrayItems) {
						databaseField = databaseTale.getTableFieldByName(String.format("%s_%s", datadictionaryField.getDBFieldName(), datadictionaryArrayItem.getItemName()));
						if (databaseField == null) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("数据库【%s】表不存在【%s_%s】字段", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
							continue;
						}
						// Once the types differ, a length or scale comparison would compare unlike
						// attributes, so continue skips them for this item.
						if (datadictionaryArrayItem.getDataType() != databaseField.getDataType()) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段数据类型不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
							continue;
						}
						// Length is compared only for String and scale only for Decimal, so each
						// attribute is checked for the one type it belongs to.
						if (datadictionaryArrayItem.getDataType() == GOTDataType.String
								&& datadictionaryArrayItem.getMax_length() != databaseField.getMax_length()) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段长度不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
						}
						if (datadictionaryArrayItem.getDataType() == GOTDataType.Decimal
								&& datadictionaryArrayItem.getScale() != databaseField.getScale()) {
							monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
									String.format("【%s】表【%s_%s】字段小数位数不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName(), datadictionaryArrayItem.getItemName()));
						}
					}
				} else {
					// Plain fields map one-to-one to a database column under the DB field name.
					databaseField = databaseTale.getTableFieldByName(datadictionaryField.getDBFieldName());
					if (databaseField == null) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("数据库【%s】表不存在【%s】字段", datadictionaryTable.getTableName(), datadictionaryField.getFieldName()));
						continue;
					}
					if (datadictionaryField.getDataType() != databaseField.getDataType()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(),
								String.format("【%s】表【%s】字段数据类型不一致", datadictionaryTable.getTableName(), databaseField.getFieldName()));
						continue;
					}
					if (datadictionaryField.getDataType() == GOTDataType.String
							&& datadictionaryField.getMax_length() != databaseField.getMax_length()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】字段长度不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName()));
					}
					if (datadictionaryField.getDataType() == GOTDataType.Decimal
							&& datadictionaryField.getScale() != databaseField.getScale()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】字段小数位数不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName()));
					}

					// NotNull is compared only for Date, Time and DateTime fields. Differing
					// allowNull flags on any other type go unreported here, and array items are
					// not checked for nullability at all.
					if ((datadictionaryField.getDataType() == GOTDataType.Date || datadictionaryField.getDataType() == GOTDataType.Time
							|| datadictionaryField.getDataType() == GOTDataType.DateTime)
							&& datadictionaryField.isAllowNull() != databaseField.isAllowNull()) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】字段NotNull不一致", datadictionaryTable.getTableName(), datadictionaryField.getFieldName()));
					}

				}
			}

			final List<TableIndex> datadictionaryIndexs = datadictionaryTable.getTableIndexs();
			// Indexes are looked up by DB index name; an index that exists only in the database is
			// left to the reverse check in doValidateDatabaseTableToGot.
			for (final TableIndex datadictionaryIndex : datadictionaryIndexs) {
				final TableIndex databaseIndex = databaseTale.getTableIndexByName(datadictionaryIndex.getDBIndexName());
				if (databaseIndex == null) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("数据库【%s】表不存在【%s】索引", databaseTale.getTableName(), datadictionaryIndex.getIndexName()));
					continue;
				}
				// A uniqueness mismatch is reported without skipping the column comparison, so one
				// index can produce two reports.
				if (datadictionaryIndex.isUnique() != databaseIndex.isUnique()) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】索引唯一性不一致", datadictionaryTable.getTableName(), datadictionaryIndex.getIndexName()));
				}

				final List<String> datadictionaryIndexFields = datadictionaryIndex.getIndexFields();
				// The dictionary side holds GOT column names and the database side is converted
				// with getGOTIndexFields, so both lists use the same naming. The comparison is
				// positional, so [a, b] against [b, a] is reported, and the break limits it to one
				// report per index.
				final List<String> databaseIndexFields = databaseIndex.getGOTIndexFields();
				if (datadictionaryIndexFields.size() != databaseIndexFields.size()) {
					monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】索引的索引列不一致", datadictionaryTable.getTableName(), datadictionaryIndex.getIndexName()));
					continue;
				}
				for (int i = 0; i < datadictionaryIndexFields.size(); i++) {
					if (!datadictionaryIndexFields.get(i).equals(databaseIndexFields.get(i))) {
						monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("【%s】表【%s】索引的索引列不一致", datadictionaryTable.getTableName(), datadictionaryIndex.getIndexName()));
						break;
					}
				}
			}
		} else {
			monitor.onWorked(datadictionaryTable.getTableId(), datadictionaryTable.getTableName(), String.format("数据库【%s】表不存在", datadictionaryTable.getTableName()));
		}
	}

	/**
	 * Checks the database side against the dictionary: each database column must map to a
	 * dictionary field or component array item, and each database index must exist under its GOT
	 * index name. Only presence is checked here; types, lengths and index columns are compared by
	 * doValidateGotTableToDatabase. A null dictionary table produces one report with a null table
	 * id, since there is no dictionary id to give.
	 */
	private void doValidateDatabaseTableToGot(Table databaseTable, Table datadictionaryTable, ProgressMonitor monitor) {
		if (datadictionaryTable != null) {
			final List<TableField> databaseFields = databaseTable.getTableFields();
			for (final TableField databaseField : databaseFields) {
				// The lookup uses the GOT form of the database column name, matching the names the
				// dictionary stores.
				TableField datadictionaryField = datadictionaryTable.getTableFieldByName(databaseField.getGOTFieldName());
				if (datadictionaryField == null) {
					// A column not found as a plain field may be a component item column. The name
					// is split at its last underscore, so 'ship_to_city' resolves to field
					// 'ship_to' and item 'city'. If that field exists, the column is accepted when
					// the item exists and reported when it does not. Either way, continue skips
					// the generic report below.
					if (databaseField.getFieldName().contains("_")) {
						final int index = databaseField.getFieldName().lastIndexOf("_");
						datadictionaryField = datadictionaryTable.getTableFieldByName(databaseField.getGOTFieldName().substring(0, index));
						if (datadictionaryField != null) {
							final ArrayItem datadictionaryArrayItem = datadictionaryField.getArrayItemByName(databaseField.getFieldName().substring(index + 1, databaseField.getGOTFieldName().length()));
							if (datadictionaryArrayItem == null) {
								monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
										String.format("got【%s】表不存在【%s】字段", databaseTable.getGOTTableName(), databaseField.getFieldName()));
							}
							continue;
						} else {
							monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(),
									String.format("got【%s】表不存在【%s】字段", databaseTable.getGOTTableName(), databaseField.getGOTFieldName()));
							continue;
						}
					}
					// Reached only for names without an underscore; names with one leave through
					// one of the two continue statements above.
					monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(), String.format("got【%s】表不存在【%s】字段", databaseTable.getGOTTableName(), databaseField.getFieldName()));
				}
			}

			final List<TableIndex> databaseIndexs = databaseTable.getTableIndexs();
			for (final TableIndex databaseIndex : databaseIndexs) {
				// Checks only whether the index exists. An index the dictionary lacks is reported;
				// uniqueness and column differences are left to the other direction.
				final TableIndex datadictionaryIndex = datadictionaryTable.getTableIndexByName(databaseIndex.getGOTIndexName());
				if (datadictionaryIndex == null) {
					monitor.onWorked(datadictionaryTable.getTableId(), databaseTable.getTableName(), String.format("got【%s】表不存在【%s】索引", databaseTable.getGOTTableName(), databaseIndex.getIndexName()));
				}
			}
		} else {
			monitor.onWorked(null, databaseTable.getTableName(), String.format("got【%s】表不存在", databaseTable.getGOTTableName()));
		}
	}

	/**
	 * Brings one physical table in line with a dictionary table by issuing DDL directly through
	 * Database, with no monitor and no transaction opened here. The steps run in order: create the
	 * table if absent, correct a table name that differs only in letter case, create or alter
	 * columns, create or rebuild indexes, then drop indexes and columns the dictionary no longer
	 * has. A type mismatch, or stored data too large for a narrower column, throws ERPException
	 * and stops the remaining steps.
	 */
	@Override
	public void syncDatabaseTable(Table gotTable, Database database) {
		if (gotTable == null) {
			return;
		}
		// A new table is created in full from the dictionary definition, so nothing is left to
		// reconcile and the method returns.
		if (!database.exitTable(gotTable.getDBTableName())) {
			// 不存在，创建物理表
			database.createTable(gotTable);
			return;
		}
		// databaseTable is a snapshot read before any change. The cleanup loops at the end iterate
		// this snapshot, so columns and indexes created during this call are not in it.
		final Table databaseTable = database.readerTable(gotTable.getDBTableName());
		// Handles names that are equal ignoring case but not exactly, for example 'Order' against
		// 'order'. The rename goes through a temporary name, the old name plus the current millis,
		// so each of the two renames changes more than letter case. A database that compares table
		// names case-insensitively could otherwise treat a single rename as a rename onto itself.
		if (!gotTable.getGOTTableName().equals(databaseTable.getGOTTableName())
				&& gotTable.getGOTTableName().equalsIgnoreCase(databaseTable.getGOTTableName())) {
			String tempName = databaseTable.getDBTableName() + System.currentTimeMillis();
			database.renameTable(databaseTable.getDBTableName(), tempName);
			database.renameTable(tempName, gotTable.getDBTableName());
		}

		// 同步字段
		for (final TableField gotField : gotTable.getTableFields()) {
			// Component fields are synced item by item, each as its own column; the continue at
			// the end keeps the field itself out of the plain-column handling below.
			if (gotField.getDataType() == GOTDataType.Component) {
				final List<ArrayItem> gotArrayItems = gotField.getArrayItems();
				for (final ArrayItem gotArrayItem : gotArrayItems) {
					if (database.exitColumn(gotArrayItem)) {
						// For an existing item column only the length is compared, using metadata
						// looked up under '<DBFieldName>_<itemName>' in the pre-change snapshot.
						final TableField databaseFieldItem = databaseTable.getTableFieldByName(String.format("%s_%s", gotArrayItem.getTableField().getDBFieldName(), gotArrayItem.getItemName()));
						if (gotArrayItem.getMax_length() != databaseFieldItem.getMax_length()) {
							database.changeColumn(gotArrayItem);
						}
					} else {
						// A new item column is placed relative to the item from getFirstArrayItem
						// when that item's column already exists. Otherwise it is created with a
						// null anchor, and the cast selects the ArrayItem overload of
						// createColumn. With no such item, the preceding table field from
						// getFirstTableField serves as the anchor, and that anchor may be null.
						final ArrayItem firstArrayItem = gotField.getFirstArrayItem(gotArrayItem);
						if (firstArrayItem != null) {
							if (database.exitColumn(firstArrayItem)) {
								database.createColumn(gotArrayItem, firstArrayItem);
							} else {
								database.createColumn(gotArrayItem, (ArrayItem) null);
							}
						} else {
							final TableField firstTableField = gotTable.getFirstTableField(gotField);
							if (firstTableField != null && database.exitColumn(firstTableField)) {
								database.createColumn(gotArrayItem, firstTableField);
							} else {
								database.createColumn(gotArrayItem, firstTableField);
							}
						}
					}
				}
				continue;
			}

			// An existing plain column's metadata is looked up by DB name and, failing that, by a
			// case-insensitive match on GOT names, which finds a column whose name differs from
			// the dictionary only in letter case.
			if (database.exitColumn(gotField)) {
				TableField databaseField = databaseTable.getTableFieldByName(gotField.getDBFieldName());
				if (databaseField == null) {
					for (final TableField tableField : databaseTable.getTableFields()) {
						if (gotField.getGOTFieldName().equalsIgnoreCase(tableField.getGOTFieldName())) {
							databaseField = tableField;
							break;
						}
					}
				}
				// A type change is never applied here: it throws ERPException with the WARN type
				// and aborts the rest of the sync.
				if (gotField.getDataType() != databaseField.getDataType()) {
					throw new ERPException(ERPExceptionType.WARN, String.format("got与database【%s %s】表字段数据类型不一致", gotTable.getTableName(), gotField.getGOTFieldName()));
				}
				// The column is altered when a String length differs, a Decimal scale differs, or
				// the GOT names differ only in case. Before altering, the largest stored value is
				// checked against the new limit: with a new length of 20 and a longest stored
				// value of 25 characters the method throws rather than shorten the column, while
				// with 18 it proceeds. Decimal columns get the same check for scale.
				if ((gotField.getDataType() == GOTDataType.String && gotField.getMax_length() != databaseField.getMax_length())
						|| (gotField.getDataType() == GOTDataType.Decimal && gotField.getScale() != databaseField.getScale())
						|| (!gotField.getGOTFieldName().equals(databaseField.getGOTFieldName())
								&& gotField.getGOTFieldName().equalsIgnoreCase(databaseField.getGOTFieldName()))) {
					if (gotField.getDataType() == GOTDataType.String) {
						if (database.maximumLength(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getMax_length()) {
							throw new ERPException(String.format("表【%s】字段【%s】数据库数据长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getMax_length()));
						}
					} else if (gotField.getDataType() == GOTDataType.Decimal) {
						if (database.maximumScale(databaseTable.getDBTableName(), gotField.getDBFieldName()) > gotField.getScale()) {
							throw new ERPException(String.format("表【%s】字段【%s】数据库数据精度长度大于%s导致数据溢出，无法同步", gotTable.getTableName(), gotField.getGOTFieldName(), gotField.getScale()));
						}
					}
					database.changeColumn(gotField);
				} else if (gotField.getDataType() == GOTDataType.Date || gotField.getDataType() == GOTDataType.Time
						|| gotField.getDataType() == GOTDataType.DateTime) {
					// Date, Time and DateTime columns whose type and size already match are
					// altered only when nullability differs.
					if (gotField.isAllowNull() != databaseField.isAllowNull()) {
						database.changeColumn(gotField);
					}
				}
			} else {
				// A missing plain column is created after the field returned by
				// getFirstTableField; both branches pass that anchor on, even when it is null.
				final TableField firstTableField = gotTable.getFirstTableField(gotField);
				if (firstTableField != null && database.exitColumn(firstTableField)) {
					database.createColumn(gotField, firstTableField);
				} else {
					database.createColumn(gotField, firstTableField);
				}
			}
		}

		// 同步索引
		final List<TableIndex> gotIndexs = gotTable.getTableIndexs();
		// For each dictionary index that the database reports present: if the snapshot has no
		// entry under its DB name, it is dropped by table and name and then recreated. If
		// uniqueness or column count differ, it is rebuilt. With equal counts the columns are
		// compared by position, and the first mismatch triggers a rebuild. Identical indexes are
		// left untouched, and an index the database lacks is simply created.
		for (final TableIndex gotIndex : gotIndexs) {
			if (database.exitIndex(gotIndex)) {
				final TableIndex databaseIndex = databaseTable.getTableIndexByName(gotIndex.getDBIndexName());
				if (databaseIndex == null) {
					database.dropIndex(databaseTable.getDBTableName(), gotIndex.getDBIndexName());
					database.createIndex(gotIndex);
					continue;
				}
				if (gotIndex.isUnique() == databaseIndex.isUnique() && gotIndex.getIndexFields().size() == databaseIndex.getIndexFields().size()) {
					final List<String> gotIndexFields = gotIndex.getIndexFields();
					for (int i = 0; i < gotIndexFields.size(); i++) {
						if (!gotIndexFields.get(i).equals(databaseIndex.getIndexFields().get(i))) {
							database.dropIndex(databaseIndex);
							database.createIndex(gotIndex);
							break;
						}
					}
				} else {
					database.dropIndex(databaseIndex);
					database.createIndex(gotIndex);
				}
			} else {
				database.createIndex(gotIndex);
			}
		}

		// 删除废弃的索引
		final List<TableIndex> tableIndexs = databaseTable.getTableIndexs();
		// Drops each index in the pre-change snapshot whose GOT name the dictionary lacks. Indexes
		// created above are not part of the snapshot, so they are not visited here.
		for (final TableIndex tableIndex : tableIndexs) {
			if (gotTable.getTableIndexByName(tableIndex.getGOTIndexName()) == null) {
				database.dropIndex(tableIndex);
			}
		}

		// 删除废弃的字段
		final List<TableField> tableFields = databaseTable.getTableFields();
		// Drops snapshot columns that match neither a dictionary field name nor a component item
		// column. For a name with underscores, every underscore is tried as the split point, so
		// 'ship_to_city' tests prefix 'ship' and then 'ship_to'. A column equal to
		// '<fieldName>_<itemName>' of a Component field is kept by continue loop, which jumps
		// straight to the next database column.
		loop: for (final TableField tableField : tableFields) {
			TableField gotField = gotTable.getTableFieldByName(tableField.getFieldName());
			if (gotField == null) {
				if (tableField.getFieldName().contains("_")) {
					boolean exit = false;
					// Starting index at -1 makes the first indexOf search from position 0. Each
					// later search starts just past the previous underscore, and the loop ends
					// when indexOf returns -1.
					for (int index = -1; (index = tableField.getFieldName().indexOf("_", index + 1)) != -1;) {
						String prefix = tableField.getFieldName().substring(0, index);
						gotField = gotTable.getTableFieldByName(prefix);
						if (gotField != null && gotField.getDataType() == GOTDataType.Component) {
							final List<ArrayItem> arrayItems = gotField.getArrayItems();
							for (final ArrayItem arrayItem : arrayItems) {
								if (String.format("%s_%s", gotField.getFieldName(), arrayItem.getItemName()).equals(tableField.getFieldName())) {
									exit = true;
									continue loop;
								}
							}
						}
					}
					if (!exit) {
						database.dropColumn(tableField);
					}
				} else {
					database.dropColumn(tableField);
				}
			}
		}

	}

	/**
	 * 兼容性校验：检查按目标结构调整数据库时，现有数据是否会溢出或不满足唯一性
	 */
	@Override
	public void validateDatabaseData(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor) {
		// Pairs source and target tables by id and, for each pair, queries the database, which
		// still has the source structure, to see whether its data would survive the target
		// structure. The queries therefore use the source DB table name and source field names.
		// The checks cover narrowed String lengths and Decimal scales, new non-null date and time
		// fields on tables that have rows, and indexes that become unique or are added as unique.
		// Any Throwable, including the RuntimeException for unsupported item types, ends the whole
		// run through onException.
		log.info("开始校验数据兼容性");
		final long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();

			long startReaderTimeMillis = System.currentTimeMillis();
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.debug(String.format("reader source datadictionary finished %s ms", (System.currentTimeMillis() - startReaderTimeMillis)));

			startReaderTimeMillis = System.currentTimeMillis();
			Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.debug(String.format("reader target datadictionary finished %s ms", (System.currentTimeMillis() - startReaderTimeMillis)));

			for (final Table sourceTable : sourceTables) {
				log.debug("validateDatabaseData " + sourceTable.getTableName());
				Table targetTable = null;
				// Linear scan for the target table with the same id; the first match wins.
				for (final Table table : targetTables) {
					if (sourceTable.getTableId().equals(table.getTableId())) {
						targetTable = table;
						break;
					}
				}
				// A table present only in the source will be dropped, and one only in the target
				// will be created empty, so neither has existing data to check.
				if (targetTable == null) {
					continue;
				}
				// 字段分析
				final List<TableField> sourceFields = sourceTable.getTableFields();
				for (final TableField sourceField : sourceFields) {
					// Fields are paired by id, so a field renamed between the two dictionaries is
					// still checked, and the query uses its source name because that is the column
					// that exists now.
					final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					if (targetField == null) {
						continue;
					}
					if (sourceField.getDataType() == GOTDataType.String) {
						// Only a narrowing triggers a database query. For a change from 50 to 20
						// the longest stored value is fetched: 30 is reported as overflow, 18 is
						// not. A widened or unchanged length never reaches the database.
						if (sourceField.getMax_length() > targetField.getMax_length()) {
							final int maximumLength = database.maximumLength(sourceTable.getDBTableName(), sourceField.getFieldName());
							if (maximumLength > targetField.getMax_length()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段长度改小【%s-->%s】，存在数据溢出", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getMax_length(), targetField.getMax_length()));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Decimal) {
						// Same pattern for Decimal: a scale cut from 4 to 2 is reported only if
						// maximumScale returns more than 2.
						if (sourceField.getScale() > targetField.getScale()) {
							final int maximumScale = database.maximumScale(sourceTable.getDBTableName(), sourceField.getFieldName());
							if (maximumScale > targetField.getScale()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段小数位数改小【%s-->%s】，存在数据溢出", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Component) {
						final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (final ArrayItem sourceArrayItem : sourceArrayItems) {
							final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
							if (targetArrayItem != null) {
								if (sourceArrayItem.getDataType() == GOTDataType.String) {
									if (sourceArrayItem.getMax_length() > targetArrayItem.getMax_length()) {
										// Item columns are queried under '<fieldName>_<itemName>'
										// with the source names, for example 'amt_a'.
										final int maximumLength = database.maximumLength(sourceTable.getDBTableName(), sourceField.getFieldName() + "_" + sourceArrayItem.getItemName());
										if (maximumLength > targetArrayItem.getMax_length()) {
											monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
													String.format("【%s】表【%s.%s】字段长度改小【%s-->%s】，存在数据溢出", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getMax_length(),
															targetArrayItem.getMax_length()));
										}

									}
								} else {
									// Reached for a non-String item that still exists in the
									// target; the exception aborts the whole validation, not just
									// this field.
									throw new RuntimeException(
											String.format("暂不支持的维度项数据类型【%s %s %s %s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getDataType()));
								}
							}
						}
					}
				}
				// 新增字段分析
				final List<TableField> targetTableFields = targetTable.getTableFields();
				for (final TableField targetTableField : targetTableFields) {
					final TableField sourceTableField = sourceTable.getTableFieldById(targetTableField.getFieldId());
					// The row count is queried last, so short-circuit evaluation limits that query
					// to new, non-null Date, Time or DateTime fields. Such a column is reported
					// when the table already has rows, since those rows would have no value for
					// it; a nullable field or an empty table is not reported.
					if (sourceTableField == null && (targetTableField.getDataType() == GOTDataType.Date || targetTableField.getDataType() == GOTDataType.Time || targetTableField.getDataType() == GOTDataType.DateTime)
							&& !targetTableField.isAllowNull() && database.getRowCount(sourceTable.getDBTableName()) > 0) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表新增【%s】类型字段【%s】不允许为空，数据库对应表已存在数据，无法新增字段", sourceTable.getTableName(), targetTableField.getDataType().name(), targetTableField.getDBFieldName()));
					}
				}
				// 索引分析
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				for (final TableIndex sourceIndex : sourceIndexs) {
					// Indexes removed in the target cannot conflict with existing data, so only
					// indexes kept in the target are examined.
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						continue;
					}
					// 非唯一索引变为唯一索引
					if (!sourceIndex.isUnique() && targetIndex.isUnique()) {
						// Builds the columns to test for uniqueness from the target index,
						// translated to what exists now. A plain column is mapped by field id to
						// the source field name, so a renamed field is queried under its old name.
						// A component item column is kept under its target column name when the
						// source still has that item. Columns with no source counterpart do not
						// exist yet and are left out.
						final List<String> list = new ArrayList<>();
						for (final String indexColumn : targetIndex.getIndexFields()) {
							if (targetIndex.getArrayItem(indexColumn) != null) {
								final String arrayItemName = targetIndex.getArrayItem(indexColumn);
								// Strips '_<item>' from the end to get the field name: for 'amt_a'
								// with item 'a', 5 - 1 - 1 = 3 characters remain, giving 'amt'.
								final String fieldName = indexColumn.substring(0, indexColumn.length() - arrayItemName.length() - 1);
								final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
								if (sourceIndexField != null) {
									final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
									if (sourceArrayItem != null) {
										list.add(indexColumn);
									}
								}
							} else {
								final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
								final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
								if (sourceIndexField != null) {
									list.add(sourceIndexField.getFieldName());
								}
							}
						}
						final boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[] {}));
						if (!uniqueColumn) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】索引修改为唯一索引，数据不满足唯一性", sourceTable.getTableName(), sourceIndex.getIndexName()));
						}
					} else if (sourceIndex.isUnique() && targetIndex.isUnique()) {
						// For an index that stays unique, a change is detected by membership
						// rather than position, because reordering the same columns does not
						// change which rows are duplicates; a different column count always counts
						// as a change.
						boolean indexColumnChange = false;
						if (sourceIndex.getIndexFields().size() == targetIndex.getIndexFields().size()) {
							for (final String indexColumn : targetIndex.getIndexFields()) {
								if (targetIndex.getArrayItem(indexColumn) != null) {
									final String arrayItemName = targetIndex.getArrayItem(indexColumn);
									final String fieldName = indexColumn.substring(0, indexColumn.length() - arrayItemName.length() - 1);
									final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											if (!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(), sourceArrayItem.getItemName()))) {
												indexColumnChange = true;
											}
										} else {
											indexColumnChange = true;
										}
									} else {
										indexColumnChange = true;
									}
								} else {
									final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									if (targetIndexField == null) {
										throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在", targetTable.getTableName(), targetIndex.getIndexName(), indexColumn));
									}
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										if (!sourceIndex.getIndexFields().contains(sourceIndexField.getFieldName())) {
											indexColumnChange = true;
										}
									} else {
										indexColumnChange = true;
									}
								}
							}
						} else {
							indexColumnChange = true;
						}

						if (indexColumnChange) {
							// Rebuilds the query list as in the non-unique case; columns without a
							// source counterpart are again left out.
							final List<String> list = new ArrayList<>();
							for (final String indexColumn : targetIndex.getIndexFields()) {
								if (targetIndex.getArrayItem(indexColumn) != null) {
									final String arrayItemName = targetIndex.getArrayItem(indexColumn);
									final String fieldName = indexColumn.substring(0, indexColumn.length() - arrayItemName.length() - 1);
									final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											if (!sourceIndex.getIndexFields().contains(String.format("%s_%s", sourceIndexField.getFieldName(), sourceArrayItem.getItemName()))) {
												indexColumnChange = true;
											}
											list.add(indexColumn);
										} else {
											indexColumnChange = true;
										}
									} else {
										indexColumnChange = true;
									}
								} else {
									final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									if (targetIndexField == null) {
										throw new RuntimeException(String.format("【%s】表【%s %s】索引列关联的字段不存在", targetTable.getTableName(), targetIndex.getIndexName(), indexColumn));
									}
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										list.add(sourceIndexField.getFieldName());
									} else {
										indexColumnChange = true;
									}
								}
							}
							boolean uniqueColumn;
							// With no existing column left to test, every current row would share
							// the same empty key, so the data is unique only with at most one row:
							// 0 or 1 rows pass, 2 fail.
							if (list.isEmpty()) {
								final int rowCount = database.getRowCount(sourceTable.getDBTableName());
								uniqueColumn = rowCount <= 1;
							} else {
								uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[] {}));
							}
							if (!uniqueColumn) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(), targetIndex.getIndexName()));
							}
						}
					}
				}
				// 新增索引
				final int size = targetTable.getTableIndexs().size();
				// Target indexes with no source index of the same id are new. Only unique ones can
				// fail on existing data, and they are checked with the same column translation as
				// above.
				for (int j = 0; j < size; j++) {
					final TableIndex targetIndex = targetTable.getTableIndexs().get(j);
					final TableIndex sourceIndex = sourceTable.getTableIndexById(targetIndex.getIndexId());
					if (sourceIndex == null) {
						if (targetIndex.isUnique()) {
							final List<String> list = new ArrayList<>();
							for (final String indexColumn : targetIndex.getIndexFields()) {
								if (targetIndex.getArrayItem(indexColumn) != null) {
									final String arrayItemName = targetIndex.getArrayItem(indexColumn);
									final String fieldName = indexColumn.substring(0, indexColumn.length() - arrayItemName.length() - 1);
									final ArrayItem targetArrayItem = targetTable.getTableFieldByName(fieldName).getArrayItemByName(arrayItemName);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetArrayItem.getTableField().getFieldId());
									if (sourceIndexField != null) {
										final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemById(targetArrayItem.getItemId());
										if (sourceArrayItem != null) {
											list.add(indexColumn);
										}
									}
								} else {
									final TableField targetIndexField = targetTable.getTableFieldByName(indexColumn);
									final TableField sourceIndexField = sourceTable.getTableFieldById(targetIndexField.getFieldId());
									if (sourceIndexField != null) {
										list.add(sourceIndexField.getFieldName());
									}
								}
							}
							final boolean uniqueColumn = database.isUniqueColumn(sourceTable.getDBTableName(), list.toArray(new String[] {}));
							if (!uniqueColumn) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表新增【%s】唯一索引，数据不满足唯一性", sourceTable.getTableName(), targetIndex.getIndexName()));
							}
						}
					}
				}
			}
		} catch (final Throwable e) {
			// Catching Throwable passes even an Error to onException instead of letting it
			// propagate, and onComplete still runs afterwards.
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info(String.format("数据兼容性校验完成，耗时：%s ms", (System.currentTimeMillis() - startTimeMillis)));
	}

	/**
	 * Reports the differences between two dictionaries without touching any database. The first
	 * pass walks source tables and reports deletions, renames and changes to fields, component
	 * items, enum items and indexes; the second walks target tables and reports additions. Every
	 * pairing is by id, so a renamed element is reported as a rename rather than a deletion plus
	 * an addition; names appear only in the messages.
	 */
	@Override
	public void compareGotDatabase(Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, ProgressMonitor monitor) {
		log.info("开始数据结构比较...");
		final long startTimeMillis = System.currentTimeMillis();
		try {
			monitor.onStart();

			// 读取sourceDatadictionary数据
			long startReaderTime = System.currentTimeMillis();
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			log.info(String.format("reader source datadictionary finished %s ms", (System.currentTimeMillis() - startReaderTime)));

			// 读取targetDatadictionary数据
			startReaderTime = System.currentTimeMillis();
			Collection<Table> targetTables = targetDatadictionary.readerTables();
			log.info(String.format("reader target datadictionary finished %s ms", (System.currentTimeMillis() - startReaderTime)));

			// 1、按元对象增删改查分析
			for (final Table sourceTable : sourceTables) {
				log.trace("compare table：" + sourceTable.getTableName());
				// Source tables are paired with target tables by id, so a renamed table is still
				// found.
				final Table targetTable = searchTableForId(sourceTable.getTableId(), targetTables);
				// 表删除
				if (targetTable == null) {
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("删除【%s】表", sourceTable.getTableName()));
					continue;
				}

				// 分析表名
				if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表重命名为【%s】", sourceTable.getTableName(), targetTable.getTableName()));
				}

				// 表字段分析
				final List<TableField> sourceFields = sourceTable.getTableFields();
				for (final TableField sourceField : sourceFields) {
					final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
					// 字段删除
					if (targetField == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段删除", sourceTable.getTableName(), sourceField.getFieldName()));
						continue;
					}
					if (!sourceField.getFieldName().equals(targetField.getFieldName())) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getFieldName(), targetField.getFieldName()));
					}
					// After a type change, the attribute comparisons below would not be
					// meaningful, so continue moves on to the next field.
					if (sourceField.getDataType() != targetField.getDataType()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】字段数据类型改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
						continue;
					}

					if (sourceField.getDataType() == GOTDataType.String) {
						// 字符字段
						if (sourceField.getMax_length() != targetField.getMax_length()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段长度改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(),
									sourceField.getMax_length(), targetField.getMax_length()));
						}
					} else if (sourceField.getDataType() == GOTDataType.Decimal) {
						// 数值字段
						if (sourceField.getScale() != targetField.getScale()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段小数位数改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
						}
					} else if (sourceField.getDataType() == GOTDataType.Component) {
						// 维度字段
						final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
						for (final ArrayItem sourceArrayItem : sourceArrayItems) {
							final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
							if (targetArrayItem == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s_%s】字段删除", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName()));
								continue;
							}

							// The item rename message shows the target field name beside the new
							// item name, so a combined field and item rename reads as one change.
							if (!sourceArrayItem.getItemName().equals(targetArrayItem.getItemName())) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s_%s】字段重命名【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(),
										sourceArrayItem.getItemName(), targetField.getFieldName(), targetArrayItem.getItemName()));
							}

							if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s_%s】字段数据类型改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
												sourceArrayItem.getDataType(), targetArrayItem.getDataType()));
								continue;
							}
							// The type-equality check above runs first, so a non-String item that
							// kept its type throws here, and the exception ends the whole
							// comparison through onException.
							if (sourceArrayItem.getDataType() != GOTDataType.String) {
								// 维度字段数据类型只支持String
								throw new RuntimeException(
										String.format("维度项暂不支持的数据类型【%s %s_%s %s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getDataType()));
							}
							if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s_%s】字段长度改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(),
												sourceArrayItem.getMax_length(), targetArrayItem.getMax_length()));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Enum) {
						// 枚举字段关联的枚举实体修改
						final Element sourceTableElement = sourceDatadictionary.getTableElement(sourceTable.getTableName());
						if (sourceTableElement == null) {
							throw new ERPException(String.format("源数据字典不存在%s表", sourceTable.getTableName()));
						}
						final Element targetTableElement = targetDatadictionary.getTableElement(targetTable.getTableName());
						if (targetTableElement == null) {
							throw new ERPException(String.format("目标数据字典不存在%s表", targetTable.getTableName()));
						}

						// Because fields are paired by id, the same XPath finds the field in both
						// dictionaries' raw dom4j elements; a field id 'F1' gives
						// './TableFields/TableField[@id='F1']'.
						final String xpath = String.format("./TableFields/TableField[@id='%s']", sourceField.getFieldId());
						final Element sourceFieldElement = (Element) sourceTableElement.selectSingleNode(xpath);
						final Element targetFieldElement = (Element) targetTableElement.selectSingleNode(xpath);

						final String sourceEnumId = GOTPropertyUtils.getPropertyAttributeValue(sourceFieldElement, "Extends", "refentityid");
						final String targetEnumId = GOTPropertyUtils.getPropertyAttributeValue(targetFieldElement, "Extends", "refentityid");
						// Differing or missing enum references are only logged as a warning and
						// skipped; no onWorked report is made for them.
						if (sourceEnumId == null || targetEnumId == null || !sourceEnumId.equals(targetEnumId)) {
							log.warn(String.format("结构错误：%s表%s字段继承不对", sourceTable.getTableName(), sourceField.getFieldName()));
							continue;
						}
						final Element sourceEnum = sourceDatadictionary.getEnumElement(GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends"));
						if (sourceEnum == null) {
							throw new ERPException(String.format("%s表%s字段关联的%s枚举实体节点不存在", sourceTable.getTableName(), sourceField.getFieldName(), GOTPropertyUtils.getPropertyValue(sourceFieldElement, "Extends")));
						}
						final Element targetEnum = targetDatadictionary.getEnumElement(GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends"));
						if (targetEnum == null) {
							throw new ERPException(String.format("%s表%s字段关联的%s枚举实体节点不存在", targetTable.getTableName(), targetField.getFieldName(), GOTPropertyUtils.getPropertyValue(targetFieldElement, "Extends")));
						}
						final List<Element> sourceEnumItems = sourceEnum.selectNodes("./EnumItem");
						// Enum items are paired by their id attribute. Only removals and Value
						// changes are reported, so an item that exists only in the target enum
						// produces no message.
						for (final Element sourceEnumItem : sourceEnumItems) {
							Element targetEnumItem = (Element) targetEnum.selectSingleNode(String.format("./EnumItem[@id='%s']", sourceEnumItem.attributeValue("id")));
							// 枚举项删除
							if (targetEnumItem == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段继承的Enum【%s %s】删除枚举项【%s %s】", sourceTable.getTableName(), sourceField.getFieldName(),
										sourceEnum.attributeValue("name"), GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"), sourceEnumItem.attributeValue("name"),
										GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label")));
								continue;
							}
							if (!GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value").equals(GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value"))) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】字段继承的Enum【%s %s】枚举项【%s %s】值调整【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceEnum.attributeValue("name"),
												GOTPropertyUtils.getPropertyValue(sourceEnum, "Label"), sourceEnumItem.attributeValue("name"), GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Label"),
												GOTPropertyUtils.getPropertyValue(sourceEnumItem, "Value"), GOTPropertyUtils.getPropertyValue(targetEnumItem, "Value")));
							}
						}
					} else if (sourceField.getDataType() == GOTDataType.Date || sourceField.getDataType() == GOTDataType.Time
							|| sourceField.getDataType() == GOTDataType.DateTime) {
						// The message prints the negation of allowNull, which is the NotNull flag:
						// a change from nullable to required prints 'false-->true'.
						if (sourceField.isAllowNull() != targetField.isAllowNull()) {
							monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
									String.format("【%s】表【%s】字段NotNull改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), !sourceField.isAllowNull(), !targetField.isAllowNull()));
						}
					}
				}

				// 索引分析
				final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
				// Indexes are paired by id, then compared by name, uniqueness and columns. Columns
				// are compared by position after resolving each one to its field id, plus its item
				// id for a component column, so renaming an indexed field alone does not count as
				// a column change. The first differing position reports the full before and after
				// lists and breaks out.
				for (final TableIndex sourceIndex : sourceIndexs) {
					final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
					if (targetIndex == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】索引删除", sourceTable.getTableName(), sourceIndex.getIndexName()));
						continue;
					}
					if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】索引重命名【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndex.getIndexName(),
								targetIndex.getIndexName()));
					}
					if (sourceIndex.isUnique() != targetIndex.isUnique()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】索引唯一性改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndex.isUnique(), targetIndex.isUnique()));
					}
					final List<String> sourceIndexFields = sourceIndex.getIndexFields();
					final List<String> targetIndexFields = targetIndex.getIndexFields();
					if (sourceIndexFields.size() != targetIndexFields.size()) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
								String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
						continue;
					}
					for (int i = 0; i < sourceIndexFields.size(); i++) {
						final String sourceIndexFieldName = sourceIndexFields.get(i);
						final String targetIndexFieldName = targetIndexFields.get(i);
						if (sourceIndex.getArrayItem(sourceIndexFieldName) != null) {
							final String sourceArrayItemName = sourceIndex.getArrayItem(sourceIndexFieldName);
							final String sourceFieldName = sourceIndexFieldName.substring(0, sourceIndexFieldName.length() - sourceArrayItemName.length() - 1);
							final TableField sourceIndexField = sourceTable.getTableFieldByName(sourceFieldName);
							// A component column in the source paired with a plain column in the
							// target at the same position is a column change.
							if (targetIndex.getArrayItem(targetIndexFieldName) == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
								break;
							}
							final ArrayItem sourceArrayItem = sourceIndexField.getArrayItemByName(sourceArrayItemName);
							final String targetArrayItemName = targetIndex.getArrayItem(targetIndexFieldName);
							final String targetFieldName = targetIndexFieldName.substring(0, targetIndexFieldName.length() - targetArrayItemName.length() - 1);
							final TableField targetIndexField = targetTable.getTableFieldByName(targetFieldName);
							if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
								break;
							}
							final ArrayItem targetArrayItem = targetIndexField.getArrayItemByName(targetArrayItemName);
							if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
								break;
							}
						} else {
							final TableField sourceIndexField = sourceTable.getTableFieldByName(sourceIndexFieldName);
							if (targetIndex.getArrayItem(targetIndexFieldName) != null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
								break;
							}
							final TableField targetIndexField = targetTable.getTableFieldByName(targetIndexFieldName);
							if (!sourceIndexField.getFieldId().equals(targetIndexField.getFieldId())) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表【%s】索引的索引列改变【%s-->%s】", sourceTable.getTableName(), sourceIndex.getIndexName(), sourceIndexFields, targetIndexFields));
								break;
							}
						}
					}
				}
			}

			// 2、分析新增字段|新增索引
			for (final Table targetTable : targetTables) {
				// Second pass: tables present on both sides were already compared above, so this
				// pass reports new tables, new fields, new items of existing component fields and
				// new indexes.
				final Table sourceTable = searchTableForId(targetTable.getTableId(), sourceTables);
				// 表新增
				if (sourceTable == null) {
					monitor.onWorked(targetTable.getTableId(), targetTable.getTableName(), String.format("【%s】表新增", targetTable.getTableName()));
					continue;
				}
				// 表字段分析
				final List<TableField> targetFields = targetTable.getTableFields();
				for (final TableField targetField : targetFields) {
					final TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
					// 字段新增
					if (sourceField == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
						continue;
					}
					if (targetField.getDataType() == GOTDataType.Component) {
						final List<ArrayItem> targetArrayItems = targetField.getArrayItems();
						for (final ArrayItem targetArrayItem : targetArrayItems) {
							final ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());
							if (sourceArrayItem == null) {
								monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(),
										String.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(), sourceField.getFieldName(), targetArrayItem.getItemName()));
							}
						}
					}
				}

				// 索引分析
				final List<TableIndex> targetIndexs = targetTable.getTableIndexs();
				for (final TableIndex targetIndex : targetIndexs) {
					final TableIndex sourceIndex = sourceTable.getTableIndexById(targetIndex.getIndexId());
					if (sourceIndex == null) {
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表新增【%s】索引", sourceTable.getTableName(), targetIndex.getIndexName()));
					}
				}
			}
		} catch (final Exception e) {
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info(String.format("数据结构比较完成，耗时:%s ms", (System.currentTimeMillis() - startTimeMillis)));
	}

	/**
	 * Applies the source-to-target differences to the database for the listed table ids only,
	 * inside one transaction. The phases run in a fixed order: obsolete tables, indexes and
	 * columns are dropped, then fields and tables are renamed, then tables and columns are added,
	 * then column definitions are changed. Indexes are rebuilt or created last, once every column
	 * they reference carries its target name. Any exception rolls the transaction back and goes to
	 * onException; onWorked messages already sent for earlier operations are not withdrawn.
	 */
	@Override
	public void modifyDatabase(Collection<String> tables, Datadictionary sourceDatadictionary, Datadictionary targetDatadictionary, Database database, ProgressMonitor monitor) {
		log.info("执行数据库结构拟合...");
		try {
			monitor.onStart();

			// 读取sourceDatadictionary数据
			Collection<Table> sourceTables = sourceDatadictionary.readerTables();
			// 读取targetDatadictionary数据
			Collection<Table> targetTables = targetDatadictionary.readerTables();

			// Both dictionaries are read before the transaction starts, and every phase receives
			// the same two collections and the same list of ids.
			database.beginTransaction();
			// 删除字段或删除表
			dropTables(tables, sourceTables, targetTables, database, monitor);
			// 重命名表或字段
			renameTables(tables, sourceTables, targetTables, database, monitor);
			// 新增表或字段
			addTables(tables, sourceTables, targetTables, database, monitor);
			// 变更字段
			changeTables(tables, sourceTables, targetTables, database, monitor);
			// 变更索引
			changeIndexs(tables, sourceTables, targetTables, database, monitor);
			database.commitTransaction();
		} catch (final Exception e) {
			database.rollbackTransaction();
			monitor.onException(e);
		} finally {
			monitor.onComplete();
		}
		log.info("完成数据库结构拟合");
	}

	/**
	 * First phase. A table id with no source table belongs to a new table and is skipped, and one
	 * with no target table is dropped whole. Otherwise, indexes absent from the target are dropped
	 * before any column, so each index is removed while the columns it covers still exist. Fields
	 * and component items absent from the target are then dropped. A changed field type throws and
	 * rolls back the whole modification.
	 */
	private void dropTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables, Database database, ProgressMonitor monitor) {
		for (final String tableId : tables) {
			Table sourceTable = searchTableForId(tableId, sourceTables);
			Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null) {
				continue;
			}
			if (targetTable == null) {
				database.dropTable(sourceTable.getDBTableName());
				monitor.onWorked(tableId, sourceTable.getTableName(), String.format("删除数据库【%s】表", sourceTable.getTableName()));
				continue;
			}
			// 索引删除
			final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
			for (final TableIndex sourceIndex : sourceIndexs) {
				final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
				if (targetIndex == null) {
					database.dropIndex(sourceIndex);
					monitor.onWorked(tableId, sourceTable.getTableName(), String.format("删除【%s】表【%s】索引", sourceTable.getTableName(), sourceIndex.getIndexName()));
				}
			}

			// 字段删除
			final List<TableField> sourceFields = sourceTable.getTableFields();
			for (final TableField sourceField : sourceFields) {
				final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
				// 字段删除
				if (targetField == null) {
					database.dropColumn(sourceField);
					monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表删除【%s】字段", sourceTable.getTableName(), sourceField.getFieldName()));
					continue;
				}
				if (sourceField.getDataType() != targetField.getDataType()) {
					throw new RuntimeException(String.format("【%s】表【%s】字段数据类型不一致【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
				}
				if (sourceField.getDataType() == GOTDataType.Component) {
					// 删除维度项
					final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
					for (final ArrayItem sourceArrayItem : sourceArrayItems) {
						final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
						if (targetArrayItem == null) {
							database.dropColumn(sourceArrayItem);
							monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表删除【%s.%s】字段", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName()));
						}
					}
				}
			}
		}
	}

	/**
	 * Second phase. For each listed table present on both sides, field renames run first, while
	 * the table still has its source DB name, and the table rename follows. When the target name
	 * is held by another source table that also survives, that table is itself due to move, so
	 * this one parks under a temporary name and is moved to its final name after the loop. For a
	 * swap where X becomes Y and Y becomes X, both park, for example as Y137 and X154, and the
	 * final loop renames them to Y and X.
	 */
	private void renameTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables, Database database, ProgressMonitor monitor) {
		final Map<String, String> temporaryNameMap = new HashMap<String, String>();

		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null || targetTable == null) {
				continue;
			}
			// 重命名表字段
			renameTableField(sourceTable, targetTable, database, monitor);

			// 重命名表
			if (!sourceTable.getTableName().equals(targetTable.getTableName())) {
				Table table = searchTableForName(targetTable.getTableName(), sourceTables);
				if (table != null && searchTableForId(table.getTableId(), targetTables) != null) {
					// Temporary names append a number from 100 to 199: Math.random() lies in [0,
					// 1), so 100 * (r + 1) truncates to that range. Because && binds tighter than
					// ||, a candidate is rejected when it names a surviving source table or is
					// already pending in temporaryNameMap.
					String temporaryName = targetTable.getTableName() + (int) (100 * (Math.random() + 1));
					table = searchTableForName(temporaryName, sourceTables);
					while (table != null && searchTableForId(table.getTableId(), targetTables) != null || temporaryNameMap.containsKey(temporaryName)) {
						temporaryName = targetTable.getTableName() + (int) (100 * (Math.random() + 1));
						table = searchTableForName(temporaryName, sourceTables);
					}
					database.renameTable(sourceTable.getDBTableName(), temporaryName);
					// The report names the final target name even though the table is still under
					// its temporary name at this point.
					monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表重命名【%s-->%s】", sourceTable.getTableName(), sourceTable.getTableName(), targetTable.getTableName()));
					temporaryNameMap.put(temporaryName, targetTable.getDBTableName());
					continue;
				} else if (table != null && database.exitTable(targetTable.getDBTableName())) {
					throw new RuntimeException(String.format("数据库存在ignoreTable与datadictionary Table重名【%s】", targetTable.getTableName()));
				}
				database.renameTable(sourceTable.getDBTableName(), targetTable.getDBTableName());
				monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表重命名【%s-->%s】", sourceTable.getTableName(), sourceTable.getTableName(), targetTable.getTableName()));
			}
		}
		// 重命名临时表
		final Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator();
		// Runs only after every listed table has left its old name, so tables that held the final
		// names have already moved; HashMap iteration order is unspecified.
		while (it.hasNext()) {
			final Entry<String, String> entry = it.next();
			database.renameTable(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 重命名表字段
	 */
	private void renameTableField(Table sourceTable, Table targetTable, Database database, ProgressMonitor monitor) {
		// Renames the columns of one table from source to target names, resolving name clashes the
		// way renameTables does for tables. temporaryNameMap maps a temporary column name to its
		// final name, and temporaryObjectMap maps it to a field or item clone describing the
		// column under that temporary name. Both maps are local, so clashes are resolved per
		// table. Component fields are renamed per item column, because an item column's name
		// combines the field name and the item name, and a change to either renames the column.
		final Map<String, String> temporaryNameMap = new HashMap<String, String>();
		final Map<String, Object> temporaryObjectMap = new HashMap<String, Object>();
		// 重命名字段
		for (final TableField sourceField : sourceTable.getTableFields()) {
			final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
			if (targetField == null) {
				continue;
			}

			// A type change cannot be carried out as a rename, so it aborts the whole
			// modification.
			if (sourceField.getDataType() != targetField.getDataType()) {
				throw new RuntimeException(String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(),
						targetField.getDataType()));
			}
			if (sourceField.getDataType() == GOTDataType.Component) {
				final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
				for (final ArrayItem sourceArrayItem : sourceArrayItems) {
					final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
					// Skips items dropped in the target and items whose field name and item name
					// are both unchanged, because their '<field>_<item>' column name stays the
					// same.
					if (targetArrayItem == null || (sourceField.getFieldName().equals(targetField.getFieldName()) && sourceArrayItem.getItemName().equals(targetArrayItem.getItemName()))) {
						continue;
					}
					// 检测sourceTable中是否存在与【targetField_targetArrayItem】同名冲突的字段
					final TableField tableField = sourceTable.getTableFieldByName(targetField.getFieldName() + "_" + targetArrayItem.getItemName());
					// A plain source field that already carries the new item column name, for
					// example 'amt_b' when item 'b' of 'amt' is being named, and that survives in
					// the target, is a clash this method does not resolve, so it throws.
					if (tableField != null && tableField.getDataType() != GOTDataType.Component && targetTable.getTableFieldById(tableField.getFieldId()) != null) {
						throw new RuntimeException(
								String.format("【%s】表【%s %s】与【%s %s %s】字段名称冲突", sourceTable.getTableName(), tableField.getDataType(), tableField.getFieldName(), targetField.getDataType(),
										targetField.getFieldName(), targetArrayItem.getItemName()));
					}

					// 检测是否存在旧名称冲突的维度项
					boolean nameConflict = false;
					// 名称冲突的字段对象
					TableField s_tableField = sourceTable.getTableFieldByName(targetField.getFieldName());
					// Decides whether the new item column name is currently held by another
					// surviving column. If the source field already named like the target field is
					// this same field, the clash is another of its items holding the target item
					// name and surviving, as when items a and b of 'amt' swap names. If it is a
					// different component field, a clash is assumed when that field's target
					// definition has an item of that name.
					if (s_tableField != null && s_tableField.getDataType() == GOTDataType.Component) {
						// 字段ID相同
						if (s_tableField.getFieldId().equals(sourceField.getFieldId())) {
							ArrayItem arrayItem = s_tableField.getArrayItemByName(targetArrayItem.getItemName());
							if (arrayItem != null && !arrayItem.getItemId().equals(sourceArrayItem.getItemId()) && targetField.getArrayItemById(arrayItem.getItemId()) != null) {
								nameConflict = true;
							}
						} else {
							// 字段ID不同，查找target中此Id对应的字段
							final TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
							if (t_tableField != null) {
								final ArrayItem arrayItem = t_tableField.getArrayItemByName(targetArrayItem.getItemName());
								if (arrayItem != null) {
									nameConflict = true;
								}
							}
						}
					}
					if (nameConflict) {
						// Same temporary-name scheme as for tables: the item name plus 100 to 199,
						// retried while the candidate clashes under the same rules or is already
						// pending in temporaryNameMap.
						String temporaryName = targetArrayItem.getItemName() + (int) (100 * (Math.random() + 1));
						while (true) {
							// 字段ID相同
							if (s_tableField.getFieldId().equals(sourceField.getFieldId())) {
								ArrayItem arrayItem = s_tableField.getArrayItemByName(temporaryName);
								if (arrayItem != null && !arrayItem.getItemId().equals(sourceArrayItem.getItemId()) && targetField.getArrayItemById(arrayItem.getItemId()) != null) {
									nameConflict = true;
								} else {
									nameConflict = false;
								}
							} else {
								// 字段ID不同，查找target中此Id对应的字段
								final TableField t_tableField = targetTable.getTableFieldById(s_tableField.getFieldId());
								if (t_tableField != null) {
									final ArrayItem arrayItem = t_tableField.getArrayItemByName(temporaryName);
									if (arrayItem != null) {
										nameConflict = true;
									} else {
										nameConflict = false;
									}
								} else {
									nameConflict = false;
								}
							}
							if (!nameConflict && !temporaryNameMap.containsKey(temporaryName)) {
								break;
							} else {
								temporaryName = targetArrayItem.getItemName() + (int) (100 * (Math.random() + 1));
							}
						}
						// 重命名成临时名称
						database.renameColumn(sourceArrayItem, targetField.getFieldName(), temporaryName);
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getFieldName(),
								sourceArrayItem.getItemName(), targetField.getFieldName(), targetArrayItem.getItemName()));
						// 存储临时信息
						ArrayItem arrayItem = sourceArrayItem.clone();
						arrayItem.getTableField().setFieldName(targetField.getFieldName());
						arrayItem.setItemName(temporaryName);
						temporaryNameMap.put(temporaryName, targetArrayItem.getItemName());
						temporaryObjectMap.put(temporaryName, arrayItem);
					} else {
						database.renameColumn(sourceArrayItem, targetField.getFieldName(), targetArrayItem.getItemName());
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段重命名【%s_%s-->%s_%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getFieldName(),
								sourceArrayItem.getItemName(), targetField.getFieldName(), targetArrayItem.getItemName()));
					}
				}
			} else {
				if (!sourceField.getFieldName().equals(targetField.getFieldName())) {
					// 普通字段：检测是否存在旧名称冲突的字段
					TableField tableField = sourceTable.getTableFieldByName(targetField.getFieldName());
					// A plain field clashes when another source field already holds the target
					// name and survives in the target, which means that field will itself be
					// renamed later; this field then parks under a temporary name.
					if (tableField != null && targetTable.getTableFieldById(tableField.getFieldId()) != null) {
						// 生成不冲突的临时名称
						String temporaryName = targetField.getFieldName() + (int) (100 * (Math.random() + 1));
						tableField = sourceTable.getTableFieldByName(temporaryName);
						while (tableField != null && targetTable.getTableFieldById(tableField.getFieldId()) != null || temporaryNameMap.containsKey(temporaryName)) {
							temporaryName = targetField.getFieldName() + (int) (100 * (Math.random() + 1));
							tableField = sourceTable.getTableFieldByName(temporaryName);
						}
						// 重命名成临时名称
						database.renameColumn(sourceField, temporaryName);
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getFieldName(),
								targetField.getFieldName()));
						// 存储临时信息
						tableField = sourceField.clone();
						tableField.setFieldName(temporaryName);
						temporaryNameMap.put(temporaryName, targetField.getFieldName());
						temporaryObjectMap.put(temporaryName, tableField);
					} else {
						database.renameColumn(sourceField, targetField.getFieldName());
						monitor.onWorked(sourceTable.getTableId(), sourceTable.getTableName(), String.format("【%s】表【%s】字段重命名【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getFieldName(),
								targetField.getFieldName()));
					}
				}
			}
		}
		// Final pass: each parked column is renamed from its temporary name to its final one, with
		// the renameColumn overload chosen by whether the stored clone is a plain field or an
		// array item.
		final Iterator<Entry<String, String>> it = temporaryNameMap.entrySet().iterator();
		while (it.hasNext()) {
			final Entry<String, String> enntry = it.next();
			final Object object = temporaryObjectMap.get(enntry.getKey());
			if (object instanceof TableField) {
				final TableField tableField = (TableField) object;
				database.renameColumn(tableField, enntry.getValue());
			} else if (object instanceof ArrayItem) {
				final ArrayItem arrayItem = (ArrayItem) object;
				database.renameColumn(arrayItem, arrayItem.getTableField().getFieldName(), enntry.getValue());
			}
		}
	}

	/**
	 * Third phase. A table only in the target is created whole; for existing tables, fields and
	 * component items without a source counterpart are added. Position follows the target order: a
	 * new field goes after the preceding target field, or null for the first, so for fields [id,
	 * code, name] a new 'name' goes after 'code'. A new item goes after the item from
	 * getFirstArrayItem when there is one, else after that same preceding field.
	 */
	private void addTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables, Database database, ProgressMonitor monitor) {
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);
			if (targetTable == null) {
				continue;
			}
			if (sourceTable == null) {
				// 创建数据表
				database.createTable(targetTable);
				monitor.onWorked(tableId, targetTable.getTableName(), String.format("【%s】表新增", targetTable.getTableName()));
				continue;
			}

			final List<TableField> targetFields = targetTable.getTableFields();
			for (int i = 0; i < targetFields.size(); i++) {
				final TableField targetField = targetFields.get(i);
				final TableField sourceField = sourceTable.getTableFieldById(targetField.getFieldId());
				final TableField beforeColumn = i > 0 ? targetFields.get(i - 1) : null;
				if (sourceField == null) {
					// 创建字段
					database.createColumn(targetField, beforeColumn);
					monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表新增【%s】字段", sourceTable.getTableName(), targetField.getFieldName()));
					continue;
				} else if (targetField.getDataType() != sourceField.getDataType()) {
					throw new RuntimeException(
							String.format("结构错误：新老结构【%s】表【%s】字段数据类型发生改变", sourceTable.getTableName(), sourceField.getDataType(), targetField.getDataType()));
				}

				if (sourceField.getDataType() == GOTDataType.Component) {
					// 新增维度项
					final List<ArrayItem> targetArrayItems = targetField.getArrayItems();
					for (int j = 0; j < targetArrayItems.size(); j++) {
						final ArrayItem targetArrayItem = targetArrayItems.get(j);
						final ArrayItem targetFirstArrayItem = targetField.getFirstArrayItem(targetArrayItem);
						final ArrayItem sourceArrayItem = sourceField.getArrayItemById(targetArrayItem.getItemId());
						if (sourceArrayItem == null) {
							if (targetFirstArrayItem != null) {
								// 存在兄弟项
								database.createColumn(targetArrayItem, targetFirstArrayItem);
							} else {
								database.createColumn(targetArrayItem, beforeColumn);
							}
							monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表新增【%s_%s】字段", sourceTable.getTableName(), targetField.getFieldName(), targetArrayItem.getItemName()));
						}
					}
				}
			}
		}
	}

	/**
	 * Fourth phase: alters columns whose definition differs, for fields paired by id, passing the
	 * target definition to changeColumn. The else-if chain picks one attribute per type: item
	 * lengths for Component, length for String, scale for Decimal, nullability for Date, Time and
	 * DateTime, and the auto-increment flag only for the remaining types.
	 */
	private void changeTables(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables, Database database, ProgressMonitor monitor) {
		for (final String tableId : tables) {
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null || targetTable == null) {
				continue;
			}
			// 字段变更
			final List<TableField> sourceFields = sourceTable.getTableFields();
			for (final TableField sourceField : sourceFields) {
				final TableField targetField = targetTable.getTableFieldById(sourceField.getFieldId());
				// 字段删除
				if (targetField == null) {
					continue;
				}
				if (sourceField.getDataType() != targetField.getDataType()) {
					throw new RuntimeException(
							String.format("结构错误：新老结构【%s】表【%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getDataType(), targetField.getDataType()));
				}

				if (sourceField.getDataType() == GOTDataType.Component) {
					final List<ArrayItem> sourceArrayItems = sourceField.getArrayItems();
					for (final ArrayItem sourceArrayItem : sourceArrayItems) {
						final ArrayItem targetArrayItem = targetField.getArrayItemById(sourceArrayItem.getItemId());
						if (targetArrayItem == null) {
							continue;
						}
						if (sourceArrayItem.getDataType() != targetArrayItem.getDataType()) {
							throw new RuntimeException(
									String.format("结构错误：新老结构【%s】表【%s_%s】字段数据类型【%s-->%s】发生改变", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceField.getDataType(),
											targetField.getDataType()));
						}
						// Only String items are supported, so any other item type stops the
						// modification even when nothing about that item changed.
						if (sourceArrayItem.getDataType() != GOTDataType.String) {
							throw new RuntimeException(
									String.format("不支持的维度项数据类型【%s %s %s %s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceField.getDataType()));
						}
						if (sourceArrayItem.getMax_length() != targetArrayItem.getMax_length()) {
							database.changeColumn(targetArrayItem);
							monitor.onWorked(tableId, sourceTable.getTableName(),
									String.format("【%s】表【%s_%s】字段长度调整【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceArrayItem.getItemName(), sourceArrayItem.getMax_length(), targetArrayItem.getMax_length()));
						}
					}
				} else if (sourceField.getDataType() == GOTDataType.String) {
					if (sourceField.getMax_length() != targetField.getMax_length()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表【%s】字段长度调整【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getMax_length(), targetField.getMax_length()));
					}
				} else if (sourceField.getDataType() == GOTDataType.Decimal) {
					if (sourceField.getScale() != targetField.getScale()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表【%s】字段小数位数调整【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), sourceField.getScale(), targetField.getScale()));
					}
				} else if (sourceField.getDataType() == GOTDataType.Date || sourceField.getDataType() == GOTDataType.Time
						|| sourceField.getDataType() == GOTDataType.DateTime) {
					if (sourceField.isAllowNull() != targetField.isAllowNull()) {
						database.changeColumn(targetField);
						monitor.onWorked(tableId, sourceTable.getTableName(),
								String.format("【%s】表【%s】字段NotNull调整【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), !sourceField.isAllowNull(), !targetField.isAllowNull()));
					}
				} else if (sourceField.isAutoIncrement() != targetField.isAutoIncrement()) {
					database.changeColumn(targetField);
					monitor.onWorked(tableId, sourceTable.getTableName(),
							String.format("【%s】表【%s】字段自增长发生改变【%s-->%s】", sourceTable.getTableName(), sourceField.getFieldName(), (sourceField.isAutoIncrement()), (targetField.isAutoIncrement())));
				}
			}

		}
	}

	/**
	 * Last phase, run once the columns carry their target names. An index paired by id is rebuilt
	 * when its name, uniqueness, column count or any column differs. Each column is resolved to
	 * its field id, plus its item id for a component column, so a renamed field alone does not
	 * force a rebuild. Target indexes without a source counterpart are created; removed ones were
	 * already dropped in dropTables.
	 */
	private void changeIndexs(Collection<String> tables, Collection<Table> sourceTables, Collection<Table> targetTables, Database database, ProgressMonitor monitor) {
		for (final String tableId : tables) {
			log.debug("changeIndexs " + tableId);
			final Table sourceTable = searchTableForId(tableId, sourceTables);
			final Table targetTable = searchTableForId(tableId, targetTables);

			if (sourceTable == null || targetTable == null) {
				continue;
			}
			// 索引变更分析
			final List<TableIndex> sourceIndexs = sourceTable.getTableIndexs();
			for (final TableIndex sourceIndex : sourceIndexs) {
				final TableIndex targetIndex = targetTable.getTableIndexById(sourceIndex.getIndexId());
				if (targetIndex == null) {
					continue;
				}

				boolean indexChange = false;
				// The conditions are tested in order and the first match decides, so a name change
				// alone already forces a drop and recreate.
				if (!sourceIndex.getIndexName().equals(targetIndex.getIndexName())) { // 索引名修改
					indexChange = true;
				} else if (sourceIndex.isUnique() != targetIndex.isUnique()) { // 唯一性变更
					indexChange = true;
				} else if (sourceIndex.getIndexFields().size() == targetIndex.getIndexFields().size()) { // 索引列变更
					final List<String> sourceIndexColumns = sourceIndex.getIndexFields();
					final List<String> targetIndexColumns = targetIndex.getIndexFields();
					for (int i = 0; i < sourceIndexColumns.size(); i++) {
						final String sourceIndexColumnName = sourceIndexColumns.get(i);
						final String targetIndexColumnName = targetIndexColumns.get(i);

						// A name counts as a component item column only when it has an underscore
						// and getArrayItem recognises it. The field and item are then split at the
						// last underscore, so 'amt_a' gives field 'amt' and item 'a'.
						if (sourceIndexColumnName.contains("_") && sourceIndex.getArrayItem(sourceIndexColumnName) != null) {
							if (targetIndexColumnName.contains("_")) {
								if (targetIndex.getArrayItem(targetIndexColumnName) != null) {
									final TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName.substring(0, sourceIndexColumnName.lastIndexOf("_")));
									final TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName.substring(0, targetIndexColumnName.lastIndexOf("_")));
									if (sourceField.getFieldId().equals(targetField.getFieldId())) {
										final ArrayItem sourceArrayItem = sourceField.getArrayItemByName(sourceIndexColumnName.substring(sourceIndexColumnName.lastIndexOf("_") + 1));
										final ArrayItem targetArrayItem = targetField.getArrayItemByName(targetIndexColumnName.substring(targetIndexColumnName.lastIndexOf("_") + 1));
										if (!sourceArrayItem.getItemId().equals(targetArrayItem.getItemId())) { // 索引列不同
											indexChange = true;
											break;
										}
									} else { // 索引列不同
										indexChange = true;
										break;
									}
								} else { // 索引列对象不同
									indexChange = true;
									break;
								}
							} else { // 索引列对象不同
								indexChange = true;
								break;
							}
						} else {
							final TableField sourceField = sourceTable.getTableFieldByName(sourceIndexColumnName);
							if (targetIndex.getArrayItem(targetIndexColumnName) != null) { // 索引列对象不同
								indexChange = true;
								break;
							}
							final TableField targetField = targetTable.getTableFieldByName(targetIndexColumnName);
							if (!sourceField.getFieldId().equals(targetField.getFieldId())) { // 索引列不同
								indexChange = true;
								break;
							}
						}
					}
				} else { // 索引列数量变更
					indexChange = true;
				}

				if (indexChange) {
					// The drop uses a clone of the source index that carries the target table
					// name, because renameTables has already moved the table to that name.
					final TableIndex index = sourceIndex.clone();
					index.setTableName(targetTable.getTableName()); // 被重命名表修改索引所在表名称
					database.dropIndex(index);
					database.createIndex(targetIndex);
					monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表【%s】索引调整", targetTable.getTableName(), targetIndex.getIndexName()));
				}
			}

			// 索引新增分析
			final List<TableIndex> targetIndexs = targetTable.getTableIndexs();
			for (final TableIndex targetIndex : targetIndexs) {
				final TableIndex sourceIndex = sourceTable.getTableIndexById(targetIndex.getIndexId());
				if (sourceIndex == null) {
					database.createIndex(targetIndex);
					monitor.onWorked(tableId, sourceTable.getTableName(), String.format("【%s】表新增【%s】索引", targetTable.getTableName(), targetIndex.getIndexName()));
				}
			}
		}
	}

	/**
	 * Linear scan returning the first table whose id equals tableId, or null; each phase calls it
	 * once per listed id, so each lookup costs one pass over the collection.
	 */
	private Table searchTableForId(String tableId, Collection<Table> tables) {
		for (final Table table : tables) {
			if (table.getTableId().equals(tableId)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive name match returning the first hit or null; renameTables uses it to
	 * find which source table currently holds a wanted name.
	 */
	private Table searchTableForName(String tableName, Collection<Table> tables) {
		for (final Table table : tables) {
			if (table.getTableName().equals(tableName)) {
				return table;
			}
		}
		return null;
	}

}
