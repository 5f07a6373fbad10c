/*
 * Static helpers that tie DravedorRecord objects to the GOT table metadata. They turn a map of raw
 * values into a record or into single typed values. They read and write fields by name through
 * reflection on the layered class, and they compute the next line number with an HQL max query.
 * They also use each data type's reference tables to list, rewrite or block references to a
 * record's key value, and to check that a record's own fields point at existing main-table rows.
 * The metadata is reached through ObjectContainer lookups of GOTManager, LayeredGOTEntityManager
 * and LayerClassLocator. getFieldValue and setFieldValue are the field access used by all the
 * reference methods.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent.DataTypeArrayItem;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DravedorRecordHelper {
	/**
	 * Returns null when either argument is null. Otherwise the map must hold a "recId" entry whose
	 * text parses as a long; a missing key or non-numeric text raises an unchecked exception,
	 * because only the reflective instantiation failures are wrapped in ERPException.
	 */
	public static DravedorRecord castRecord(Map<String, Object> record, Class<? extends DravedorRecord> tableClass) {
		DravedorRecord datasource = null;
		if (record == null) {
			return datasource;
		}
		if (tableClass == null) {
			return datasource;
		}
		try {
			// The value is read through toString, so a Long 1024 and the string "1024" both give
			// recId 1024.
			long recId = Long.parseLong(record.get("recId").toString());
			// An existing stored record is reused so that cast overlays the map onto it. A new
			// instance is made only when nothing is found for that recId.
			datasource = DAOHelper.findByRecId(tableClass, recId);
			if (datasource == null) {
				// newInstance needs an accessible no-argument constructor on the table class;
				// otherwise the failure is rethrown as ERPException with the exception name as
				// message.
				datasource = tableClass.newInstance();
				datasource.setRecId(recId);
				// A fresh instance carries the map's recId and a RecVersion of -1 before the map
				// values are copied in.
				datasource.setRecVersion(-1);
			}
			// Copying happens after the lookup-or-create step, so map values always win over what
			// was stored for the same fields.
			datasource.cast(record);
		} catch (InstantiationException e) {
			throw new ERPException("InstantiationException", e);
		} catch (IllegalAccessException e) {
			throw new ERPException("IllegalAccessException", e);
		}
		return datasource;
	}

	/**
	 * Same lookup-or-create flow as castRecord, with the same null and "recId" rules, but the
	 * record's field formatting is closed before the map is copied.
	 */
	public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> record,
			Class<? extends DravedorRecord> tableClass) {
		DravedorRecord datasource = null;
		if (record == null) {
			return datasource;
		}
		if (tableClass == null) {
			return datasource;
		}

		try {
			long recId = Long.parseLong(record.get("recId").toString());
			datasource = DAOHelper.findByRecId(tableClass, recId);
			if (datasource == null) {
				datasource = tableClass.newInstance();
				datasource.setRecId(recId);
				datasource.setRecVersion(-1);
			}

			// Must run before cast so that the copy already runs with formatting closed.
			datasource.doCloseFieldFormat();
			datasource.cast(record);
		} catch (InstantiationException e) {
			throw new ERPException("InstantiationException", e);
		} catch (IllegalAccessException e) {
			throw new ERPException("IllegalAccessException", e);
		}
		return datasource;
	}

	/**
	 * A missing key or null value becomes "" rather than null, so callers can use the result
	 * without a null check.
	 */
	public static String castString(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);
		// 避免空值设置为null
		if (value == null) {
			return "";
		}

		// The value is passed as text, so any object type is accepted and DataTypeHelper does the
		// conversion to the String data type.
		value = DataTypeHelper.cast(DravedorDataType.TypeString, value.toString(), false, true);
		return (String) value;
	}

	/**
	 * A missing or null value yields 0L; anything else is converted from its text form, e.g. "42"
	 * gives 42.
	 */
	public static long castLong(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);
		if (value == null) {
			return 0L;
		}
		value = DataTypeHelper.cast(DravedorDataType.TypeLong, value.toString(), true, true);

		// The cast from Object unboxes a Long, so cast must return a Long for TypeLong.
		return (long) value;
	}

	/**
	 * A missing value gives BigDecimal 0 with scale 0; other values are converted from their text,
	 * e.g. "12.50" through the Decimal data type.
	 */
	public static java.math.BigDecimal castDecimal(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);
		if (value == null) {
			return new java.math.BigDecimal("0");
		}

		return (java.math.BigDecimal) DataTypeHelper.cast(DravedorDataType.TypeDecimal, value.toString(), true, true);
	}

	/**
	 * Missing values map to the empty-date object from SysDateHelper instead of null.
	 */
	public static java.sql.Date castDate(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);

		if (value == null) {
			return SysDateHelper.dateNull();
		}

		// This is an identity check, so only the exact object dateNull returns is passed back
		// unchanged; an equal Date instance goes on to the text conversion.
		if (value == SysDateHelper.dateNull()) {
			return SysDateHelper.dateNull();
		}
		return (java.sql.Date) DataTypeHelper.cast(DravedorDataType.TypeDate, value.toString(), true, true);
	}

	/**
	 * Same pattern as castDate for TypeTime: null or the identical timeNull object returns
	 * timeNull, and anything else is converted from text.
	 */
	public static java.sql.Time castTime(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);

		if (value == null) {
			return SysTimeHelper.timeNull();
		}
		if (value == SysTimeHelper.timeNull()) {
			return SysTimeHelper.timeNull();
		}

		return (java.sql.Time) DataTypeHelper.cast(DravedorDataType.TypeTime, value.toString(), true, true);
	}

	/**
	 * Same pattern for timestamps: null or the identical dateTimeNull object returns dateTimeNull,
	 * and anything else is converted from text.
	 */
	public static java.sql.Timestamp castDateTime(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);

		if (value == null) {
			return SysDateTimeHelper.dateTimeNull();
		}

		if (value == SysDateTimeHelper.dateTimeNull()) {
			return SysDateTimeHelper.dateTimeNull();
		}
		return (java.sql.Timestamp) DataTypeHelper.cast(DravedorDataType.TypeDateTime, value.toString(), true, true);
	}

	/**
	 * A missing value is false; otherwise the text is converted and unboxed, so cast must return a
	 * Boolean for TypeBoolean.
	 */
	public static boolean castBoolean(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);

		if (value == null) {
			return false;
		}
		value = DataTypeHelper.cast(DravedorDataType.TypeBoolean, value.toString(), true, true);

		return (boolean) value;
	}

	/**
	 * Enum fields are handled as int ordinals here, with 0 for a missing value; cast must return
	 * an Integer for TypeEnum.
	 */
	public static int castEnum(Map<String, Object> record, String fieldName) {
		Object value = record.get(fieldName);
		if (value == null) {
			return 0;
		}
		value = DataTypeHelper.cast(DravedorDataType.TypeEnum, value.toString(), true, true);
		return (int) value;
	}

	/**
	 * Maps the class to its entity name, then looks up the GOT_Table by that name. The result is
	 * true only when both the table node and a field of that exact name exist.
	 */
	public static boolean hasField(Class<? extends DravedorRecord> tableClass, String fieldName) {
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);

		if (tableNode != null && tableNode.getTableFieldByName(fieldName) != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns null for a null record or a blank name. A name declared on the table goes to its own
	 * getter. An undeclared dotted name whose prefix is a declared component field goes through
	 * that component's getter and then the array item's getter. Any other name throws. A missing
	 * getter is reported as its own error, and every other failure is wrapped with the class and
	 * field name.
	 */
	public static Object getFieldValue(DravedorRecord record, String fieldName) {
		if (record == null || StringUtils.isBlank(fieldName)) {
			return null;
		}

		GOT_Table tableNode = GOTHelper.getTableEntity(record.getClass());
		try {
			// 检查表中字段是否存在
			if (tableNode.getTableFieldByName(fieldName) != null) {
				tableNode.getTableFieldByName(fieldName);
				// Declared names may contain dots. The getter for such a name is derived below,
				// not taken literally.
				String javaFieldName = fieldName;// 可能是连接字段
				if (fieldName.contains(".")) {
					String classPackage = fieldName.substring(0, fieldName.lastIndexOf("."));
					String javaFileName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
					// Everything before the last dot has its dots turned into underscores, then
					// "$" and the last part follow: "A.B" becomes "A$B" and "A.B.C" becomes
					// "A_B$C". The getter is then "get" plus that name with its first letter
					// upper-cased.
					javaFieldName = classPackage.replace(".", "_") + "$" + javaFileName;
				}
				Method method = record.getClass().getMethod("get" + StringHelper.upperFirst(javaFieldName));
				return method.invoke(record);
			} else if (fieldName.contains(".")
					&& tableNode.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) != null) {
				// The component field is the text before the first dot, and the item is the text
				// after the last dot. For "Dim.Item" the component is "Dim" and the item is
				// "Item".
				TableFieldComponent tableField = (TableFieldComponent) tableNode
						.getTableFieldByName(fieldName.substring(0, fieldName.indexOf(".")));
				// The getter name uses the stored field name as it is, without upperFirst, so the
				// metadata name must already match the getter's case.
				Method method = record.getClass().getMethod("get" + tableField.getName());
				DravedorComponent dim = (DravedorComponent) method.invoke(record);
				String dimName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
				DataTypeArrayItem dataType = tableField.getDataTypeArrayItem(dimName);
				// An item name not found on the component's data type is rejected with the table,
				// component field and item named in the message.
				if (dataType == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("%s表维度字段%s不存在维度项%s", tableNode.getName(),
							fieldName.substring(0, fieldName.indexOf(".")), fieldName.substring(fieldName.lastIndexOf(".") + 1)));
				}
				// The getter is looked up on the layer class found for the component's runtime
				// class, then invoked on the component instance.
				Class<?> layerClass = ObjectContainer.getInstance(LayerClassLocator.class)
						.getLayerClass(dim.getClass().getName());
				Method dimMethod = layerClass.getMethod("get" + dataType.getName());
				return dimMethod.invoke(dim);
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s表不存在%s字段", tableNode.getName(), fieldName));
			}
		} catch (NoSuchMethodException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s表%s字段对应get方法不存在", tableNode.getName(), fieldName), e);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("获取字段值出错：%s, %s", record.getClass().getName(), fieldName), e);
		}
	}

	/**
	 * Writes a value by field name and returns silently for a null record. Declared fields are
	 * written through their setter after type-specific formatting by the record. An undeclared
	 * "Component.Item" name is written through the component's setter unformatted. A name matching
	 * neither path, or with no matching setter, is ignored. Any failure is rethrown as a WARN
	 * naming the table, field and value.
	 */
	public static void setFieldValue(DravedorRecord record, String fieldName, Object value) {
		try {
			if (record == null) {
				return;
			}

			// The layer class, not the record's own class, is searched for setters, and its entity
			// id selects the table metadata.
			Class<?> layerClass = ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(record.getClass().getName());

			GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class)
					.getTable(GOTHelper.getEntityId(layerClass));

			TableField tableField = tableNode.getTableFieldByName(fieldName);

			if (tableField != null) {
				// Setter names follow the same dotted-name mapping as getFieldValue, e.g. "A.B"
				// gives "setA$B".
				String javaFieldName = fieldName;// 可能是连接字段
				if (fieldName.contains(".")) {
					String classPackage = fieldName.substring(0, fieldName.lastIndexOf("."));
					String javaFileName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
					javaFieldName = classPackage.replace(".", "_") + "$" + javaFileName;
				}

				// getMethods includes inherited public methods. The first one whose name matches
				// is used, without checking its parameter types.
				Method[] methodList = layerClass.getMethods();

				for (int i = 0; i < methodList.length; i++) {
					Method method = methodList[i];
					if (method.getName().equals("set" + StringHelper.upperFirst(javaFieldName))) {
						// 根据字段类型设置值
						Object fieldValue = value;
						// The incoming value is cast to the field's Java type before formatting. A
						// String field given an Integer throws ClassCastException, which ends up
						// in the WARN below. Types other than String, Date, Time, DateTime and
						// Decimal are passed unchanged.
						if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
							fieldValue = record.doFormat_String(fieldName, (String) value);
						} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
							fieldValue = record.doFormat_Date((Date) value);
						} else if (tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
							fieldValue = record.doFormat_Time((Time) value);
						} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
							fieldValue = record.doFormat_DateTime((Timestamp) value);
						} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
							fieldValue = record.doFormat_Decimal(fieldName, (BigDecimal) value);
						}

						method.invoke(record, fieldValue);
						// The loop stops after the first matching setter is invoked.
						break;
					}
				}
			} else if (fieldName.contains(".")
					&& tableNode.getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) != null) {
				// The brackets make the dot literal in the regex: "Dim.Item" splits into ["Dim",
				// "Item"], and only the first two parts are used.
				String[] fieldNames = fieldName.split("[.]");
				Method[] methodList = layerClass.getMethods();

				for (int i = 0; i < methodList.length; i++) {
					Method method = methodList[i];
					// The getter is "get" plus the raw first part, without upperFirst, so its case
					// must match the method name exactly.
					if (method.getName().equals("get" + fieldNames[0])) {
						DravedorComponent dim = (DravedorComponent) method.invoke(record);
						Class<?> layCls = ObjectContainer.getInstance(LayerClassLocator.class)
								.getLayerClass(dim.getClass().getName());
						Method[] dimMethodList = layCls.getMethods();

						for (int j = 0; j < dimMethodList.length; j++) {
							Method dimMethod = dimMethodList[j];
							if (dimMethod.getName().equals("set" + fieldNames[1])) {
								// The value goes straight to the component's setter, without the
								// doFormat step used for declared fields.
								dimMethod.invoke(dim, value);
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The table node is recomputed from record.getClass() only to name the table in the
			// message; the class name is the fallback when no node is found.
			GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class)
					.getTable(GOTHelper.getEntityId(record.getClass()));
			throw new ERPException(ERPExceptionType.WARN,
					String.format("设置【%s】表【%s】字段值【%s】出错",tableNode != null ? tableNode.getName() : record.getClass().getName(), fieldName, value), e);
		}
	}

	/**
	 * Returns 0 for a null record or findField; otherwise the next number comes from calcNextNum.
	 * The query excludes the record's own RecId, so a record already holding the highest number
	 * does not push its own next number up.
	 */
	public static BigDecimal getNextLineNum(DravedorRecord record, String findField, String filterField) {
		try {
			BigDecimal next = BigDecimal.ZERO;
			if (record == null || findField == null) {
				return next;
			}

			QueryHqlObject qho = new QueryHqlObject();
			String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
					.getEntityName(record.getClass());
			String hql = null;
			if (filterField != null) {
				// The filter value is read from this record and cast to String, so the filter
				// field must hold text. It is bound as the named parameter autoFlag, while entity
				// and field names and the RecId are formatted into the query text.
				String value = (String) getFieldValue(record, filterField);
				hql = "from %s t where t.%s=:autoFlag and t.RecId<>%s order by %s desc";
				hql = String.format(hql, MappingUtils.getMappingEntityName(tableEntityName), filterField, record.getRecId(),
						findField);
				qho.params = new HashMap<String, Object>();
				qho.params.put("autoFlag", value);
			} else {
				hql = "from %s t where t.RecId<>%s order by %s desc";
				hql = String.format(hql, MappingUtils.getMappingEntityName(tableEntityName), record.getRecId(),
						DatabaseHelper.getFieldName(findField));
			}

			// The select clause is prepended after the from clause is built, giving "select
			// t.<field> from <entity> t where ... order by ... desc".
			hql = "select t." + DatabaseHelper.getFieldName(findField) + " " + hql;

			qho.hql = hql;

			next = calcNextNum(qho);
			return next;
		} catch (Exception ex) {
			throw new ERPException("获得下一个行号出错", ex);
		}
	}

	/**
	 * Class-based variant for callers with no record instance. No RecId is excluded, and
	 * filterValue is bound as given instead of being read from a record. Returns 0 for a null
	 * class or findField.
	 */
	public static BigDecimal getNextLineNum(Class<? extends DravedorRecord> tableClass, String findField, String filterField,
			String filterValue) {
		try {
			BigDecimal next = BigDecimal.ZERO;
			if (tableClass == null || findField == null) {
				return next;
			}

			QueryHqlObject qho = new QueryHqlObject();

			String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
			String hql = null;
			// A null filterField means every row of the table is considered.
			if (filterField != null) {
				hql = "from %s t where t.%s=:autoFlag order by %s desc";
				hql = String.format(hql, MappingUtils.getMappingEntityName(tableName), filterField, findField);
				qho.params = new HashMap<String, Object>();
				qho.params.put("autoFlag", filterValue);
			} else {
				hql = "from %s t order by %s desc";
				hql = String.format(hql, DatabaseHelper.getTableName(tableName), DatabaseHelper.getFieldName(findField));
			}
			hql = "select t." + DatabaseHelper.getFieldName(findField) + " " + hql;
			qho.hql = hql;
			next = calcNextNum(qho);
			return next;
		} catch (Exception ex) {
			throw new ERPException("获得下一个行号出错", ex);
		}
	}

	/**
	 * Takes the first row of the descending query as the current maximum. It returns 1 when there
	 * are no rows or the value is null. Otherwise it floors to a whole number and adds one: 7.00
	 * gives 8, 7.60 gives 8, and -2.5 floors to -3 and gives -2. The selected column must come
	 * back as BigDecimal for the cast to work.
	 */
	private static BigDecimal calcNextNum(QueryHqlObject qho) {
		BigDecimal last = (BigDecimal) DAOHelper.getFirstResult(qho.hql, qho.params);
		BigDecimal next = null;
		if (last == null) {
			next = BigDecimal.ONE;// 如果指定行号没有行号时，默认从1开始
		} else {
			last = last.setScale(0, RoundingMode.FLOOR);
			next = last.add(BigDecimal.ONE);

		}
		return next;
	}

	/**
	 * A null class gives TypeString. A dotted name must start, before its first dot, with a
	 * component field, and reports TypeString; any other dotted name raises a WARN. A plain name
	 * returns the declared type of that field, which must exist on the table.
	 */
	public static DravedorDataType getFieldType(Class<? extends DravedorRecord> tableClass, String fieldName) {
		if (tableClass == null) {
			return DravedorDataType.TypeString;
		}
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);

		if (fieldName.contains(".")) {
			TableField tableField = tableNode.getTableFieldByName(fieldName.substring(0, fieldName.indexOf(".")));
			if (tableField instanceof TableFieldComponent) {
				return DravedorDataType.TypeString;
			} else {
				throw new ERPException(ERPExceptionType.WARN,
						String.format("表【%s】字段【%s】类型错误", tableName, fieldName));
			}
		} else {
			TableField tableField = tableNode.getTableFieldByName(fieldName);
			return tableField.getDravedorDataType();
		}

	}

	/**
	 * Lists where this record's value of baseFieldName is used. Only data types whose main field
	 * is named baseFieldName are used, and a blank value is skipped. Each data type and its sub
	 * data types are checked through every table field that refers to them, using an HQL count.
	 * One entry is added for each field with a count above zero, in the form "label...->引用N次". A
	 * null record, an unknown table or a table with no main-table data types gives an empty list.
	 */
	public static List<String> listRecordRef(DravedorRecord record, String baseFieldName) {
		if (record == null) {
			return Collections.EMPTY_LIST;
		}

		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(record.getClass());
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
				tableEntityName);
		if (tableNode == null) {
			return Collections.EMPTY_LIST;
		}

		List<GOT_DataTypeString> dataTypes = tableNode.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List<String> result = new ArrayList<String>();

		for (GOT_DataTypeString dataType : dataTypes) {
			TableField mainTableField = dataType.getRefField();
			if (!mainTableField.getName().equals(baseFieldName)) {
				continue;
			}

			// 过滤字段
			TableField dataTypeFilterField = dataType.getRefFilterField();
			// The key value is read through getFieldValue and cast to String, so the main field
			// must hold text. A null or empty value means nothing can refer to it.
			String baseValue = (String) getFieldValue(record, mainTableField.getName());
			if (baseValue == null || "".equals(baseValue)) {
				continue;
			}
			Object filterFieldValue = null;
			if (dataTypeFilterField != null) {
				filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
			}
			// The data type comes first and its sub data types after it. Checking by id inside the
			// loop separates a direct use of the data type from a use through a sub data type.
			List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
			subDataTypes.add(dataType);
			subDataTypes.addAll(dataType.getSubDataTypes());
			for (GOT_DataType subDataType : subDataTypes) {
				// 1 查询字段实体
				List<TableField> refTableFields = subDataType.getRefTableFields();

				// 2 循环处理每个表字段的调用关系
				for (TableField tableField : refTableFields) {
					QueryHqlObject qho = new QueryHqlObject();
					String msg = tableField.getTable().getLabel();
					if (tableField.getDravedorDataType() != DravedorDataType.TypeComponent) {
						// The filter column is used only for direct uses of the data type. Its
						// name is taken from the main table's filter field and applied to the
						// referencing table, so both tables need a column with that name.
						if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null) {
							qho.hql = "select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									dataTypeFilterField.getName(), tableField.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", filterFieldValue);
							qho.params.put("autoFlag2", baseValue);
						} else {
							qho.hql = "select count(t.RecId) from %s t where t.%s=:autoFlag";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag", baseValue);
							msg += "." + tableField.getLabel();
						}
					} else {
						// For a component field, the array item is the member of the component
						// that refers to this data type, e.g. an item whose reference data type is
						// the one being listed.
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_DataTypeComponent) (subDataType))
								.getArrayItemByRefDataType(dataType);

						TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
						TableField filterField = tableFieldComponent.getFilterField();

						// If the referencing component field has its own filter field, that column
						// is matched against the record's filter value, and component.item against
						// the key.
						if (dataTypeFilterField != null && filterField != null) {
							qho.hql = "select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()), filterField.getName(),
									tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);
							msg += "." + GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
									tableFieldComponent.getName() + "." + arrayItem.getName()) + "["
									+ GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName())
									+ "=" + getFieldValue(record, dataTypeFilterField.getName()) + "]";
						} else {
							// 维度字段的过滤字段也是维度字段，且过滤字段的实体与主字段实体一致
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = ((GOT_DataTypeComponent) (subDataType))
										.getArrayItems();
								// Otherwise the other items of the component are searched for one
								// whose reference data type has the same main field, by id and by
								// table, as the data type's filter field. That item then acts as
								// the filter inside the component.
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}
									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId())
												&& refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}

							// With such an item both component members are matched: filter item
							// against the record's filter value and reference item against the
							// key. Without it only the reference item is matched.
							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								// 过滤字段
								qho.hql = "select count(t.RecId) from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), filterFieldArrayItem.getName(),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
								msg += String.format(".%s[%s=%s]",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
												tableFieldComponent.getName() + "." + arrayItem.getName()),
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
												tableFieldComponent.getName() + "." + filterFieldArrayItem.getName()),
										getFieldValue(record, dataTypeFilterField.getName()));
							} else {
								qho.hql = "select count(t.RecId) from %s t where t.%s.%s=:autoFlag1";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", baseValue);
								msg += String.format(".%s", GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
										tableFieldComponent.getName() + "." + arrayItem.getName()));
							}
						}
					}

					// An HQL count returns Long, and a zero count adds no entry.
					Long count = (Long) DAOHelper.getUniqueResult(qho.hql, qho.params);
					if (count > 0) {
						result.add(msg + "->引用" + count + "次");
					}
				}
			}
		}
		return result;
	}

	/**
	 * Renames this record's value of baseFieldName to newValue everywhere it is used, and then in
	 * the record itself. Rows are found with the same data type, sub data type and filter rules as
	 * listRecordRef, but RecIds are selected instead of a count. Each row is loaded, changed
	 * through setFieldValue and saved with doUpdate. Empty inputs return an empty list, as in
	 * listRecordRef.
	 */
	public static List<String> updateRecordRef(DravedorRecord record, String baseFieldName, String newValue) {
		if (record == null) {
			return Collections.EMPTY_LIST;
		}

		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(record.getClass());
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
				tableEntityName);
		if (tableNode == null) {
			return Collections.EMPTY_LIST;
		}

		List<GOT_DataTypeString> dataTypes = tableNode.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) {
			return Collections.EMPTY_LIST;
		}
		List<String> result = new ArrayList<String>();

		// All updates for every matching data type run between ttsbegin and the ttscommit after
		// the loop.
		DravedorSession.ttsbegin();
		for (GOT_DataTypeString dataType : dataTypes) {
			TableField mainTableField = dataType.getRefField();
			if (!mainTableField.getName().equals(baseFieldName)) {
				continue;
			}

			// 过滤字段
			TableField dataTypeFilterField = dataType.getRefFilterField();
			String baseValue = (String) getFieldValue(record, mainTableField.getName());
			if (baseValue == null || "".equals(baseValue)) {
				continue;
			}
			Object filterFieldValue = null;
			if (dataTypeFilterField != null) {
				filterFieldValue = getFieldValue(record, dataTypeFilterField.getName());
			}

			List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
			subDataTypes.add(dataType);
			subDataTypes.addAll(dataType.getSubDataTypes());
			for (GOT_DataType subDataType : subDataTypes) {
				// 1 查询字段实体
				List<TableField> refTableFields = subDataType.getRefTableFields();

				// 2 循环处理每个表字段的调用关系
				for (TableField tableField : refTableFields) {
					// The layered table class of the referencing table is resolved per field, so
					// the loaded rows are the layer's record type.
					@SuppressWarnings("unchecked")
					Class<? extends DravedorRecord> tableClass = (Class<? extends DravedorRecord>) ObjectContainer
							.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table,
									tableField.getTable().getName());
					QueryHqlObject qho = new QueryHqlObject();
					String msg = tableField.getTable().getLabel();
					List<Long> recIds = null;
					if (tableField instanceof TableFieldComponent) {
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_DataTypeComponent) (subDataType))
								.getArrayItemByRefDataType(dataType);
						TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
						TableField filterField = tableFieldComponent.getFilterField();

						if (filterField != null && dataTypeFilterField != null) {
							qho.hql = "select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()), filterField.getName(),
									tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);

							// The RecIds are fetched before any update, so the list is fixed
							// before rows are changed.
							recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);

							for (Long recId : recIds) {
								try {
									DravedorRecord tmp = (DravedorRecord) DAOHelper.findByRecId(tableClass, (long) recId, true);
									// The "Component.Item" path is resolved by setFieldValue's
									// dotted-name rules, and doUpdate saves each row right after
									// the value is set.
									setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
									tmp.doUpdate();
								} catch (Throwable e) {
									throw new ERPException(ERPExceptionType.WARN, String
											.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
								}
							}

							// A message is added only when at least one row changed; it names the
							// component item, the filter label and value, and the number of rows
							// replaced.
							if (recIds.size() > 0) {
								msg += String.format(".%s[%s=%s] ->已替换 %s 处",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
												tableFieldComponent.getName() + "." + arrayItem.getName()),
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName()),
										getFieldValue(record, dataTypeFilterField.getName()), recIds.size());

								result.add(msg);
							}
						} else {
							// 维度字段的过滤字段也是维度字段，且过滤字段的实体与主字段实体一致
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = ((GOT_DataTypeComponent) (subDataType))
										.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}
									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId())
												&& refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}

							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								qho.hql = "select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), filterFieldArrayItem.getName(),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);

								recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);

								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = (DravedorRecord) DAOHelper.findByRecId(tableClass, (long) recId,
												true);
										setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(),
												newValue);
										tmp.doUpdate();
									} catch (Throwable e) {
										throw new ERPException(ERPExceptionType.WARN,
												String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId),
												e);
									}

								}

								if (recIds.size() > 0) {
									msg += String.format(".%s[%s=%s] ->已替换 %s 处",
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
													tableFieldComponent.getName() + "." + arrayItem.getName()),
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
													tableFieldComponent.getName() + "." + filterFieldArrayItem.getName()),
											getFieldValue(record, dataTypeFilterField.getName()), recIds.size());

									result.add(msg);
								}
							} else {
								// With no usable filter, every row whose component item equals the
								// old key is rewritten.
								qho.hql = "select t.RecId from %s t where t.%s.%s=:autoFlag1";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", baseValue);
								recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);

								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = (DravedorRecord) DAOHelper.findByRecId(tableClass, (long) recId,
												true);
										setFieldValue(tmp, tableFieldComponent.getName() + "." + arrayItem.getName(), newValue);
										tmp.doUpdate();
									} catch (Throwable e) {
										throw new ERPException(ERPExceptionType.WARN,
												String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId),
												e);
									}
								}

								if (recIds.size() > 0) {
									msg += String.format(".%s ->已替换 %s 处",
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(),
													tableFieldComponent.getName() + "." + arrayItem.getName()),
											recIds.size());

									result.add(msg);
								}
							}
						}
					} else {
						// 适用基础数据类型 包含过滤字段
						if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null) {
							qho.hql = "select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									dataTypeFilterField.getName(), tableField.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", filterFieldValue);
							qho.params.put("autoFlag2", baseValue);
						} else {
							qho.hql = "select t.RecId from %s t where t.%s=:autoFlag";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag", baseValue);
						}

						recIds = DAOHelper.getPropertiesList(qho.hql, qho.params);

						for (Long recId : recIds) {
							try {
								DravedorRecord tmp = (DravedorRecord) DAOHelper.findByRecId(tableClass, (long) recId, true);
								// Plain fields are set by their own name, so setFieldValue formats
								// the value by the field's type before storing.
								setFieldValue(tmp, tableField.getName(), newValue);
								tmp.doUpdate();
							} catch (Throwable e) {
								throw new ERPException(ERPExceptionType.WARN, String
										.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
							}
						}

						if (recIds.size() > 0) {
							msg += "." + tableField.getLabel() + "->已替换" + recIds.size() + "处";
							result.add(msg);
						}
					}
				}
			}

			// 改主表字段
			@SuppressWarnings("unchecked")
			Class<? extends DravedorRecord> cls = (Class<? extends DravedorRecord>) ObjectContainer
					.getInstance(LayerClassLocator.class)
					.getLayerClass(LayerClassType.Table, mainTableField.getTable().getName());

			// The main record is loaded again by its RecId from the layered class of the main
			// field's table and updated after its referencing rows, rather than through the
			// instance passed in.
			DravedorRecord tmp = (DravedorRecord) DAOHelper.findByRecId(cls, (long) record.getRecId(), true);
			setFieldValue(tmp, mainTableField.getName(), newValue);
			tmp.doUpdate();

			// baseValue still holds the value read before the loop, so the message shows the old
			// and new value side by side.
			String msg = String.format("当前记录.%s->值已修改，从[%s]变更为[%s]",
					GOTHelper.getTableFieldLabel(mainTableField.getTable().getName(), mainTableField.getName()), baseValue,
					newValue);

			result.add(msg);
		}
		DravedorSession.ttscommit();// 提交事务

		return result;
	}

	/**
	 * Throws a WARN if this record's key value is still used in any referencing field, and returns
	 * normally otherwise. Only data types with a relation whose validateDelete flag is set are
	 * checked. The query building mirrors listRecordRef, but only the first matching RecId is
	 * fetched.
	 */
	public static void checkRecordRef(DravedorRecord record) {
		if (record == null) {
			return;
		}

		String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityName(record.getClass());
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class,
				tableEntityName);
		if (tableNode == null) {
			return;
		}

		List<GOT_DataTypeString> dataTypes = tableNode.getDataTypesForMainTable();
		if (dataTypes.isEmpty()) {
			return;
		}

		for (GOT_DataTypeString dataType : dataTypes) {
			DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
			// 未启用数据校验跳过
			if (dataTypeRelation == null || !dataTypeRelation.isValidateDelete()) {
				continue;
			}

			TableField mainTableField = dataType.getRefField();
			// A checked data type must have a main field; without one the check stops with an
			// error naming the data type.
			if (mainTableField == null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("【%s】DataType关联主表字段不存在", dataType.getName()));
			}

			// 过滤字段
			TableField dataTypeFilterField = dataType.getRefFilterField();
			String baseValue = (String) getFieldValue(record, mainTableField.getName());
			if (baseValue == null || "".equals(baseValue)) {
				continue;
			}
			List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
			subDataTypes.add(dataType);
			subDataTypes.addAll(dataType.getSubDataTypes());
			for (GOT_DataType subDataType : subDataTypes) {
				// 1 查询字段实体
				List<TableField> refTableFields = subDataType.getRefTableFields();

				// 2 循环处理每个表字段的调用关系
				for (TableField tableField : refTableFields) {
					// The field that defines the value on this same table is skipped, or every
					// record would count as referencing itself.
					if (tableField.getTable().getId().equals(tableNode.getId())
							&& tableField.getId().equals(mainTableField.getId())) {
						continue;
					}

					QueryHqlObject qho = new QueryHqlObject();
					if (tableField instanceof TableFieldComponent) {
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = ((GOT_DataTypeComponent) (subDataType))
								.getArrayItemByRefDataType(dataType);
						TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
						TableField filterField = tableFieldComponent.getFilterField();

						if (filterField != null && dataTypeFilterField != null) {
							qho.hql = "select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
							qho.hql = String.format(qho.hql,
									MappingUtils.getMappingEntityName(tableField.getTable().getName()), filterField.getName(),
									tableFieldComponent.getName(), arrayItem.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);
						} else {
							// 维度字段的过滤字段也是维度字段，且过滤字段的实体与主字段实体一致
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = ((GOT_DataTypeComponent) (subDataType))
										.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}
									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId())
												&& refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}
							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								qho.hql = "select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), filterFieldArrayItem.getName(),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
							} else {
								qho.hql = "select t.RecId from %s t where t.%s.%s=:autoFlag1";
								qho.hql = String.format(qho.hql,
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										tableFieldComponent.getName(), arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", baseValue);
							}
						}
					} else if (dataTypeFilterField != null && tableField instanceof TableFieldString
							&& ((TableFieldString) tableField).getFilterField() != null) {
						TableField filterField = ((TableFieldString) tableField).getFilterField();
						qho.hql = "select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2";
						qho.hql = String.format(qho.hql,
								MappingUtils.getMappingEntityName(tableField.getTable().getName()), filterField.getName(),
								tableField.getName());
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag1", getFieldValue(record, dataTypeFilterField.getName()));
						qho.params.put("autoFlag2", baseValue);
					} else {
						qho.hql = "select t.RecId from %s t where t.%s=:autoFlag";
						qho.hql = String.format(qho.hql,
								MappingUtils.getMappingEntityName(tableField.getTable().getName()), tableField.getName());
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag", baseValue);
					}

					// For fields on the record's own table the record itself is excluded: for
					// RecId 42 the query ends with " and t.RecId<>42".
					if (tableField.getTable().getId().equals(tableNode.getId())) {
						qho.hql += " and t.RecId<>" + record.getRecId();
					}
					// Only the first result is needed, because one referencing row is enough to
					// block deletion.
					Object obj = DAOHelper.getFirstResult(qho.hql, qho.params);
					if (obj != null && (obj instanceof Long)) {
						long refRecId = (long) obj;
						// 是本身记录的字段引用，可不检查
						if ((tableField.getTable().getId().equals(tableNode.getId()) && refRecId == record.getRecId())) {
							continue;
						}
						// The message carries the value and the labels of the referencing table
						// and field.
						throw new ERPException(ERPExceptionType.WARN,
								"该数据值(" + baseValue + ")已被引用，不能删除。\n" + "表：" + tableField.getTable().getLabel() + "\n"
										+ "字段：" + tableField.getLabel());
					}
				}
			}
		}
	}

	/**
	 * Delegates to the NumSeqManager instance of the current data area, handing over the sequence
	 * id and the record.
	 */
	public static String fetchNextNumSeq(String numSeqId, DravedorRecord record) {
		NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
		return manager.fetchNextNumSeq(numSeqId, record);
	}

	/**
	 * A null or empty releaseId does nothing, so callers may pass it unchecked.
	 */
	public static void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId) {
		if (releaseId != null && !"".equals(releaseId)) {
			NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
			manager.releaseNumSeq(numSeqId, record, releaseId);
		}
	}

	/**
	 * A null list gives an empty list. Otherwise RecIds are returned in list order, with
	 * duplicates kept.
	 */
	public static List<Long> getRecIds(List<? extends DravedorRecord> list) {
		List<Long> recIds = new ArrayList<Long>();
		if (list == null) {
			return recIds;
		}
		for (DravedorRecord record : list) {
			recIds.add(record.getRecId());
		}
		return recIds;
	}

	/**
	 * 校验记录字段的关联关系
	 * 
	 * @param record
	 */
	public static void validateRecordFieldRef(DravedorRecord record) {
		// Errors are collected per field instead of stopping at the first one, so the single WARN
		// at the end lists every broken field, one per line.
		StringBuilder errorMsgBuilder = new StringBuilder();
		GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(record.getClass()));
		List<TableField> tableFields = tableNode.getTableFields();
		for (TableField tableField : tableFields) {
			// Only fields that extend a data type are checked, and the CreatedBy and ModifiedBy
			// fields are always left out.
			if (!tableField.hasExtends() || "CreatedBy".equals(tableField.getName()) || "ModifiedBy".equals(tableField.getName())) {
				continue;
			}

			GOT_Entity extendsEntity = tableField.getExtendsEntity();
			// g_String
			if (extendsEntity instanceof GOT_DataTypeString) {
				String fieldValue = (String) getFieldValue(record, tableField.getName());
				if (StringUtils.isBlank(fieldValue)) {
					continue;
				}
				GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
				if (dataTypeString.getRefTable() == null || dataTypeString.getRefField() == null) {
					continue;
				}

				// When the data type's main table is this table, the field that defines the value
				// is skipped. So is a value equal to this record's own key, because that row is
				// the record itself.
				if (dataTypeString.getRefTable().getId().equals(tableNode.getId())) {
					// 自身字段的关联主表字段值，不校验
					if (tableField.getId().equals(dataTypeString.getRefField().getId())) {
						continue;
					}

					// 不需要校验的情况，当关联字段值等于与指定的主字段值时
					{
						TableField refField = dataTypeString.getRefField();
						String value = (String) getFieldValue(record, refField.getName());
						if (value.equals(fieldValue)) {
							continue;
						}
					}

				}

				// Only ERPException is turned into a collected message; other exceptions from the
				// lookup leave the method at once.
				try {
					validateDataRef(dataTypeString, fieldValue, null);
				} catch (ERPException e) {
					errorMsgBuilder.append(String.format("字段【%s】%s", tableField.getLabel(), e.getMessage()))
							.append(System.getProperty("line.separator"));
				}
			}
			// g_Component
			else if (extendsEntity instanceof GOT_DataTypeComponent) {
				// Each item of the component is checked on its own, with its value read through
				// the "Component.Item" path.
				TableFieldComponent tableFieldComponent = (TableFieldComponent) tableField;
				GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) extendsEntity;
				List<DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
				for (DataTypeArrayItem dataTypeArrayItem : arrayItems) {
					String fieldValue = (String) getFieldValue(record,
							String.format("%s.%s", tableFieldComponent.getName(), dataTypeArrayItem.getName()));
					if (StringUtils.isBlank(fieldValue)) {
						continue;
					}
					GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
					if (refDataType.getRefTable() == null || refDataType.getRefField() == null) {
						continue;
					}
					// Items whose reference data type lives on this table, or that have no
					// relation, are not checked.
					if (refDataType.getRefTable().getId().equals(tableNode.getId())) {
						// 自身字段的关联主表字段值，不校验
						continue;
					}
					if (refDataType.getDataTypeRelation() == null) {
						continue;
					}
					// 获取过滤字段值
					Object filterFieldValue = null;
					if (refDataType.getRefFilterField() != null) {
						TableField refFilterField = refDataType.getRefFilterField();
						// The filter value comes from the component's own filter field when it has
						// one. Otherwise it comes from another item of the same component whose
						// data type is the one the reference filter field extends.
						if (tableFieldComponent.getFilterField() == null) {
							for (DataTypeArrayItem arrayItem : arrayItems) {
								if (arrayItem.getId().equals(dataTypeArrayItem.getId())) {
									continue;
								}
								GOT_DataTypeString dataType = arrayItem.getRefDataType();
								if (dataType.getDataTypeRelation() == null || dataType.getRefTable() == null) {
									continue;
								}

								if (refFilterField.hasExtends() && refFilterField.getExtendsEntity().getId().equals(dataType.getId())) {
									filterFieldValue = getFieldValue(record, String.format("%s.%s", tableField.getName(), arrayItem.getName()));
									break;
								}
							}
						} else {
							filterFieldValue = getFieldValue(record, tableFieldComponent.getFilterField().getName());
						}
					}
					try {
						validateDataRef(refDataType, fieldValue, filterFieldValue);
					} catch (ERPException e) {
						errorMsgBuilder
								.append(String.format("字段【%s.%s】%s", tableField.getLabel(), refDataType.getLabel(), e.getMessage()))
								.append(System.getProperty("line.separator"));
					}
				}
			}
		}

		if (errorMsgBuilder.length() > 0) {
			throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】记录字段关联数据错误：%s%s", tableNode.getLabel(),
					System.getProperty("line.separator"), errorMsgBuilder.toString()));
		}
	}

	/**
	 * 校验数据引用关系
	 * 
	 * @param dataTypeString
	 * @param value
	 * @param filterValue
	 */
	private static void validateDataRef(GOT_DataTypeString dataTypeString, Object value, Object filterValue) {
		// 不执行数据校验
		if (dataTypeString.getDataTypeRelation() != null && !dataTypeString.getDataTypeRelation().isValidateDelete()) {
			return;
		}

		TableField refField = dataTypeString.getRefField();
		List<Object> fieldValues;
		String hql;
		if (dataTypeString.getRefFilterField() != null && filterValue != null) {
			TableField refFilterField = dataTypeString.getRefFilterField();
			// Positional parameters bind the filter value first and then the value, in the same
			// order as the two placeholders.
			hql = "select t.%s from %s t where t.%s=? and t.%s=?";
			hql = String.format(hql, refField.getName(), MappingUtils.getMappingEntityName(refField.getTable().getName()),
					refFilterField.getName(), refField.getName());
			fieldValues = DAOHelper.getPropertiesList(hql, new Object[] { filterValue, value });
		} else {
			hql = "select t.%s from %s t where t.%s=?";
			hql = String.format(hql, refField.getName(), MappingUtils.getMappingEntityName(refField.getTable().getName()),
					refField.getName());

			fieldValues = DAOHelper.getPropertiesList(hql, new Object[] { value });
		}

		// 主表记录不存在
		if (fieldValues == null || fieldValues.isEmpty()) {
			if (dataTypeString.getRefFilterField() != null && filterValue != null) {
				throw new ERPException(
						String.format("数据【%s】关联主表记录不存在，%s=%s", value, dataTypeString.getRefFilterField().getLabel(), filterValue));
			} else {
				throw new ERPException(String.format("数据【%s】关联主表记录不存在", value));
			}
		}
		// 关联主表记录存在
		if (fieldValues.size() == 1) {
			// 判断关联字段与查找记录值是否一致
			if (!value.equals(fieldValues.get(0))) {
				throw new ERPException(String.format("数据【%s】与关联主表记录值【%s】不一致", value, fieldValues.get(0)));
			}

			// 是否检查SysActive
			if (dataTypeString.getFilterSysActive()) {
				TableField sysActiveTableField = refField.getTable().getTableFieldByName("SysActive");
				if (sysActiveTableField != null && (sysActiveTableField instanceof TableFieldString)
						&& sysActiveTableField.hasExtends()
						&& sysActiveTableField.getExtendsEntity().getId().equals("20000015")) {
					boolean sysActive;
					if (dataTypeString.getRefFilterField() != null && filterValue != null) {
						TableField refFilterField = dataTypeString.getRefFilterField();
						hql = "select t.SysActive from %s t where t.%s=? and t.%s=?";
						hql = String.format(hql, MappingUtils.getMappingEntityName(refField.getTable().getName()),
								refFilterField.getName(), refField.getName());
						// The SysActive query repeats the lookup filters, and its single result is
						// unboxed as a boolean.
						sysActive = (boolean) DAOHelper.getUniqueResult(hql, new Object[] { filterValue, value });
					} else {
						hql = "select t.SysActive from %s t where t.%s=?";
						hql = String.format(hql, MappingUtils.getMappingEntityName(refField.getTable().getName()),
								refField.getName());
						sysActive = (boolean) DAOHelper.getUniqueResult(hql, new Object[] { value });
					}
					// A row whose SysActive is false is reported as not enabled.
					if (!sysActive) {
						throw new ERPException(String.format("数据【%s】关联主表记录未启用", value));
					}
				}
			}

			return;
		}
	}

}
