/*
 * Prepares records before they are written and converts query results for clients. Insert and
 * update both call prepare, which turns on field formatting and rewrites every string and decimal
 * field. They then stamp audit fields according to the table's RecordCM, and only insert also sets
 * the created fields. convertRecordListToMapList maps each row according to its runtime kind.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 表记录写入数据库前的处理
 */
public final class RecordUtil {

	/**
	 * 插入前：规范化字段值，按表的RecordCM填写创建及修改信息
	 */
	public static void prepareDoInsert(DravedorRecord record) {
		GOT_Table table = prepare(record);
		UserSession userSession = UserSession.current();
		// DateTimeBy and DateTimeBySession set user, date and time, and Session and
		// DateTimeBySession set the session id, so DateTimeBySession sets all four. Without a user
		// session, the user and session ids are empty strings.
		if (table.getRecordCM() == GOT_Property_RecordCM.DateTimeBy || table.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession) {
			record.setCreatedBy(userSession == null ? "" : userSession.getUserId());
			record.setCreatedDate(SysDateHelper.today());
			record.setCreatedTime(SysTimeHelper.now());
		}
		if (table.getRecordCM() == GOT_Property_RecordCM.Session || table.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession) {
			record.setCreatedSessionId(userSession == null ? "" : userSession.getUserSessionId());
		}
		stampModified(record, table, userSession);
	}

	/**
	 * 更新前：规范化字段值，按表的RecordCM填写修改信息
	 */
	public static void prepareDoUpdate(DravedorRecord record) {
		GOT_Table table = prepare(record);
		stampModified(record, table, UserSession.current());
	}

	/**
	 * 开启字段规范化，并按字段规则重新设置字符串及小数字段的值
	 */
	private static GOT_Table prepare(DravedorRecord record) {
		GOT_Table table = GOTHelper.getTableEntity(record.getClass());
		record.doOpenFieldFormat();
		for (GOT_Table.TableField tableField : table.getTableFields()) {
			if (tableField.getDravedorDataType() == DravedorDataType.TypeString
					|| tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
				// Writing each value back through setFieldValue after doOpenFieldFormat applies
				// the field rules to values that were set before formatting was on.
				DravedorRecordHelper.setFieldValue(record, tableField.getName(),
						DravedorRecordHelper.getFieldValue(record, tableField.getName()));
			}
		}
		return table;
	}

	private static void stampModified(DravedorRecord record, GOT_Table table, UserSession userSession) {
		if (table.getRecordCM() == GOT_Property_RecordCM.DateTimeBy || table.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession) {
			record.setModifiedBy(userSession == null ? "" : userSession.getUserId());
			record.setModifiedDate(SysDateHelper.today());
			record.setModifiedTime(SysTimeHelper.now());
		}
		if (table.getRecordCM() == GOT_Property_RecordCM.Session || table.getRecordCM() == GOT_Property_RecordCM.DateTimeBySession) {
			record.setModifiedSessionId(userSession == null ? "" : userSession.getUserSessionId());
		}
	}

	/**
	 * 将查询结果转换为客户端使用的Map：记录转换为Map（castToMap），多数据源输出的Object[]中的记录逐个转换；
	 * 非实体输出的结果行（Object[]或单列值）按names转换为列名到值的Map；已是Map的保持不变
	 *
	 * @param aliasList 结果行中各记录对应的数据源别名
	 * @param names 非实体输出列的结果键名，按SELECT顺序
	 */
	public static List<Object> convertRecordListToMapList(List<?> list, List<String> aliasList, List<String> names) {
		List<Object> mapList = new ArrayList<>();
		if (list == null) {
			return mapList;
		}
		for (Object row : list) {
			if (row instanceof DravedorRecord) {
				mapList.add(((DravedorRecord) row).castToMap());
			} else if (row instanceof Map) {
				mapList.add(row);
			} else if (names != null && !names.isEmpty() && !(row instanceof Object[] && containsRecord((Object[]) row))) {
				Object[] values = row instanceof Object[] ? (Object[]) row : new Object[] { row };
				Map<String, Object> map = new LinkedHashMap<>();
				// Stops at the shorter list: names [a, b] with row [1] give {a=1}, and values
				// beyond the names are dropped.
				for (int i = 0; i < names.size() && i < values.length; i++) {
					map.put(names.get(i), values[i]);
				}
				mapList.add(map);
			} else if (row instanceof Object[]) {
				// Cloned so that replacing records with maps does not alter the caller's row
				// array.
				Object[] values = ((Object[]) row).clone();
				for (int i = 0; i < values.length; i++) {
					if (values[i] instanceof DravedorRecord) {
						values[i] = ((DravedorRecord) values[i]).castToMap();
					}
				}
				// A one-column row from a single source is unwrapped, e.g. [record] with one alias
				// becomes the record's map itself.
				mapList.add(values.length == 1 && aliasList != null && aliasList.size() == 1 ? values[0] : values);
			} else {
				mapList.add(row);
			}
		}
		return mapList;
	}

	private static boolean containsRecord(Object[] values) {
		for (Object value : values) {
			if (value instanceof DravedorRecord) {
				return true;
			}
		}
		return false;
	}
}
