/*
 * Maps GOT table and field names to database names and keeps database tables in line with table
 * entity XML. Both name methods delegate to Table.toDBName, so tables and fields follow one naming
 * rule. alterTable and synchronizeTable take the Database and Datadictionary from ObjectContainer.
 * alterTable first runs an ID-based merge between the old and new definitions when exitTable finds
 * the old table's name. Both methods then end in syncDatabaseTable on the parsed new definition.
 */
package dravedor.designer.utils;

import dravedor.designer.core.DesignerDatadictionaryImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.merge.MergeDatabaseFactory;
import info.dravedor.got.merge.ProgressMonitorAdapter;

import java.util.Collection;
import java.util.Collections;

import org.dom4j.Element;

/**
 * 表实体与数据库表结构的同步：GOT名称a.b.X对应数据库名称a_b$X
 */
public final class DatabaseHelper {
	private static Logger log = Logger.getLogger(DatabaseHelper.class);

	/**
	 * @return 表实体名称对应的数据库表名
	 */
	public static String getTableName(String gotName) {
		return Table.toDBName(gotName);
	}

	/**
	 * @return 表字段名称对应的数据库列名
	 */
	public static String getDBFieldName(String gotName) {
		return Table.toDBName(gotName);
	}

	/**
	 * 按表实体的新旧定义修改数据库表：按表、字段、索引的ID完成删除、重命名、新增与变更，
	 * 再将表结构与新定义对齐；原定义为空或其数据库表不存在时直接按新定义创建或同步
	 *
	 * @param entity   表实体的新定义
	 * @param original 表实体的原定义，可为null
	 */
	public static void alterTable(Element entity, Element original) {
		Database database = ObjectContainer.getInstance(Database.class);
		Datadictionary datadictionary = ObjectContainer.getInstance(Datadictionary.class);
		if (original != null && database.exitTable(getTableName(original.attributeValue("name")))) {
			// A one-slot array lets the anonymous monitor pass an exception back out, because an
			// inner class cannot assign a local variable of this method.
			Throwable[] error = new Throwable[1];
			// Only the new entity's id is given as the set of tables to modify. Each side gets its
			// own one-table dictionary, so the merge compares exactly these two definitions.
			MergeDatabaseFactory.getInstance().modifyDatabase(Collections.singleton(entity.attributeValue("id")),
					getTableDatadictionary(original), getTableDatadictionary(entity), database, new ProgressMonitorAdapter() {

						@Override
						public void onWorked(String tableId, String tableName, String message) {
							log.info(message);
						}

						@Override
						public void onException(Throwable e) {
							// A later exception overwrites an earlier one, so only the last
							// reported error is kept.
							error[0] = e;
						}
					});
			// A recorded error is rethrown with the entity name, and the final syncDatabaseTable
			// call below is then not reached.
			if (error[0] != null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("修改数据库表【%s】错误：%s",
						entity.attributeValue("name"), error[0].getMessage()), error[0]);
			}
		}
		// Reached with a null original, when exitTable returns false, and after a merge that
		// reported no error, so the table is created or aligned with the new definition.
		MergeDatabaseFactory.getInstance().syncDatabaseTable(datadictionary.parseTable(entity), database);
	}

	/**
	 * 按表实体的定义创建数据库表或使其结构一致
	 */
	public static void synchronizeTable(Element table) {
		MergeDatabaseFactory.getInstance().syncDatabaseTable(
				ObjectContainer.getInstance(Datadictionary.class).parseTable(table), ObjectContainer.getInstance(Database.class));
	}

	/**
	 * @return 只含一张表的数据字典，枚举、数据类型取自设计器的GOT模型
	 */
	private static Datadictionary getTableDatadictionary(Element table) {
		// The subclass narrows the dictionary to the single given element. getTableElement answers
		// only for that element's own name and returns null for any other name.
		return new DesignerDatadictionaryImpl() {

			@Override
			public Element getTableElement(String tableName) {
				return table.attributeValue("name").equals(tableName) ? table : null;
			}

			@Override
			public Collection<Element> getTableElements() {
				return Collections.singletonList(table);
			}
		};
	}
}
