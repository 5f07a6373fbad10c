/*
 * Model of a table entity. Its fields, indexes and field groups are inner-class instances bound to
 * the enclosing table, so field and index items resolve references by calling back into the
 * table's own lists. Field subclasses take their data type from their class name. Several getters
 * prefer values from the entity a field extends, which is looked up by ID through the shared
 * GOTManager. Lookups by ID or name scan the lists in order and return the first match or null.
 * The table also maps its name to a database table name and finds the string data types whose
 * relation points at it.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：表</p>
 * 字段、索引、字段组均为内部类，由Dom4jTableParser创建（字段类通过唯一的public构造器传入所属表）
 */
public class GOT_Table extends GOT_Entity {

	/**
	 * 表字段基类
	 */
	public abstract class TableField {
		String id;
		String name;
		String createdLayer;
		String modifiedLayer;
		/**
		 * 继承的数据类型或枚举的实体ID
		 */
		String extends_refid;
		String label;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCreatedLayer() {
			return createdLayer;
		}

		/**
		 * Inner-class instances hold a hidden reference to the owning table, so no stored field is
		 * needed to reach it.
		 */
		public GOT_Table getTable() {
			return GOT_Table.this;
		}

		/**
		 * The column name is derived from the model name by DatabaseHelper on each call, not
		 * stored.
		 */
		public String getDBFieldName() {
			return DatabaseHelper.getFieldName(name);
		}

		/**
		 * 数据类型由字段类名决定：TableFieldString对应String，以此类推
		 */
		public DravedorDataType getDravedorDataType() {
			// Example: for TableFieldDecimal, the ten-character prefix TableField is cut off,
			// leaving Decimal for DravedorDataType.getEnum. Each subclass name must therefore
			// start with TableField and end in a name that enum accepts.
			return DravedorDataType.getEnum(getClass().getSimpleName().substring("TableField".length()));
		}

		public boolean hasExtends() {
			// A blank extends_refid counts as no extension, the same as null.
			return StringUtils.isNotBlank(extends_refid);
		}

		public String getExtendsEntityId() {
			return extends_refid;
		}

		public GOT_Entity getExtendsEntity() {
			// Null when there is no extension; otherwise the result is whatever GOTManager finds
			// for that ID.
			return hasExtends() ? ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid) : null;
		}

		/**
		 * 获取标题，为空时取继承实体的标题，仍为空时返回字段名称
		 */
		public String getLabel() {
			if (StringUtils.isNotBlank(label)) {
				return label;
			}
			GOT_Entity extendsEntity = getExtendsEntity();
			// A data type's label is returned even when it is blank, but an enum's label is used
			// only when it is not blank. In every other case the field name is the fallback.
			if (extendsEntity instanceof GOT_DataType) {
				return ((GOT_DataType) extendsEntity).getLabel();
			} else if (extendsEntity instanceof GOT_Enum && StringUtils.isNotBlank(((GOT_Enum) extendsEntity).getLabel())) {
				return ((GOT_Enum) extendsEntity).getLabel();
			}
			return name;
		}
	}

	/**
	 * 带帮助文本、显示长度、默认值、编辑控制的字段基类
	 */
	public abstract class TableFieldComplex extends TableField {
		String helpText;
		int displayLength;
		String defaultValue;
		GOT_Property_AllowEdit allowEdit;
	}

	public class TableFieldString extends TableFieldComplex {
		int stringSize;
		boolean trim;
		String changeCase;
		String regular;
		boolean notNull;
		String filterField_refid;

		/**
		 * 继承字符串数据类型时取数据类型的长度
		 */
		public int getStringSize() {
			GOT_Entity extendsEntity = getExtendsEntity();
			// Example: a field that extends a string data type of size 40 reports 40 whatever its
			// own stringSize holds; extending any other kind of entity keeps its own value.
			return extendsEntity instanceof GOT_DataTypeString ? ((GOT_DataTypeString) extendsEntity).getStringSize() : stringSize;
		}

		public boolean isNotNull() {
			return notNull;
		}

		/**
		 * @return 是否去除首尾空白
		 */
		public boolean isTrim() {
			return trim;
		}

		/**
		 * @return 大小写转换：Upper（转大写）、Lower（转小写），为空不转换
		 */
		public String getChangeCase() {
			return changeCase;
		}

		public TableField getFilterField() {
			// Resolves the filter field within this same table by internal ID. A null or unknown
			// ID gives null.
			return getTableField(filterField_refid);
		}
	}

	public class TableFieldLong extends TableFieldComplex {
		String regular;
		boolean notNull;
		boolean showZero;
		boolean thousandSeperator;

		public boolean getNotNull() {
			return notNull;
		}
	}

	public class TableFieldDecimal extends TableFieldComplex {
		int numOfDecimals;
		GOT_Property_RoundOff roundOff;
		String regular;
		boolean notNull;
		boolean showZero;
		boolean thousandSeperator;
		int displayDecimals;
		String displayStyle;

		public boolean getNotNull() {
			return notNull;
		}

		/**
		 * 继承小数数据类型时取数据类型的小数位数
		 */
		public int getNumOfDecimals() {
			GOT_Entity extendsEntity = getExtendsEntity();
			// As with string size, extending a decimal data type overrides the field's own
			// numOfDecimals; any other extended entity leaves it in place.
			return extendsEntity instanceof GOT_DataTypeDecimal ? ((GOT_DataTypeDecimal) extendsEntity).getNumOfDecimals() : numOfDecimals;
		}
	}

	public class TableFieldDate extends TableFieldComplex {
		String regular;
		boolean notNull;
		String displayStyle;

		public boolean getNotNull() {
			return notNull;
		}
	}

	public class TableFieldTime extends TableFieldComplex {
		String regular;
		boolean notNull;
		String displayStyle;

		public boolean getNotNull() {
			return notNull;
		}
	}

	public class TableFieldDateTime extends TableFieldComplex {
		String regular;
		boolean notNull;
		String displayStyle;

		public boolean getNotNull() {
			return notNull;
		}
	}

	public class TableFieldBoolean extends TableFieldComplex {
		String displayStyle;
	}

	public class TableFieldEnum extends TableFieldComplex {
		GOT_Property_EnumSource enumSource;
		String regular;
		String displayStyle;

		/**
		 * 沿继承链（枚举数据类型）查找字段使用的枚举
		 */
		public GOT_Enum getEnumEntity() {
			GOT_Entity entity = getExtendsEntity();
			// Steps through any chain of data types, each one yielding the entity it extends,
			// until a non-data-type or null is reached. The cast then requires that end to be a
			// GOT_Enum or null; with no extension the result is null.
			while (entity instanceof GOT_DataType) {
				entity = ((GOT_DataType) entity).getExtendsEntity();
			}
			return (GOT_Enum) entity;
		}
	}

	public class TableFieldClob extends TableField {
	}

	public class TableFieldBlob extends TableField {
	}

	/**
	 * 维度字段，继承Component数据类型，每个数组项对应一个数据库列
	 */
	public class TableFieldComponent extends TableField {
		GOT_Property_AllowEdit allowEdit;
		String filterField_refid;

		public TableField getFilterField() {
			return getTableField(filterField_refid);
		}

		public GOT_DataTypeComponent.DataTypeArrayItem getDataTypeArrayItem(String arrayItemName) {
			// Requires the extended entity to be a component data type. The array item is matched
			// by exact name, and null is returned when none matches.
			return ((GOT_DataTypeComponent) getExtendsEntity()).getArrayItems().stream()
					.filter(arrayItem -> arrayItem.getName().equals(arrayItemName)).findFirst().orElse(null);
		}
	}

	public class TableIndex {
		String id;
		String name;
		boolean unique;
		List<TableIndexItem> items = new ArrayList<>();

		public class TableIndexItem {
			String id;
			String name;
			String field_refid;
			String arrayItem;
			GOT_Property_SortOrder sortOrder;

			public TableField getRefTableField() {
				// Resolves through GOT_Table.getTableField, since the index and its items are
				// inner classes of the table; a field ID not in this table gives null.
				return getTableField(field_refid);
			}

			/**
			 * @return 维度字段的数组项名称，非维度字段为空
			 */
			public String getArrayItem() {
				return arrayItem;
			}

			public GOT_Property_SortOrder getSortOrder() {
				return sortOrder;
			}
		}

		public List<TableIndexItem> getIndexItems() {
			// Returns the live list, so changes made by callers change the index itself.
			return items;
		}
	}

	public class TableFieldGroup {
		String id;
		String name;
		String label;
		List<TableFieldGroupItem> items = new ArrayList<>();
	}

	public class TableFieldGroupItem {
		String id;
		String name;
		String field_refid;
	}

	String label;

	/**
	 * 默认排序索引的内部ID
	 */
	String defaultOrderBy_refid;

	boolean temporary;

	GOT_Property_RecordCM recordCM;

	/**
	 * 行号过滤字段的内部ID
	 */
	String lineNumFilter_refid;

	GOT_Property_TableType tableType;

	/**
	 * Searched in list order by getTableField and getTableFieldByName; the first entry that
	 * matches wins.
	 */
	List<TableField> tableFields = new ArrayList<>();

	List<TableIndex> tableIndexes = new ArrayList<>();

	List<TableFieldGroup> tableFieldGroups = new ArrayList<>();

	@Override
	public EntityType getEntityType() {
		return EntityType.Table;
	}

	/**
	 * @return 标题，为空时返回表名称
	 */
	public String getLabel() {
		// A blank label, not only a null one, falls back to the table name.
		return StringUtils.isNotBlank(label) ? label : name;
	}

	public String getDBTableName() {
		// Like field names, the table name in the database is derived by DatabaseHelper on each
		// call.
		return DatabaseHelper.getTableName(name);
	}

	public boolean isTemporary() {
		return temporary;
	}

	public GOT_Property_RecordCM getRecordCM() {
		return recordCM;
	}

	public GOT_Property_TableType getTableType() {
		return tableType;
	}

	public List<TableField> getTableFields() {
		return tableFields;
	}

	public TableField getTableField(String fieldId) {
		// Compares each stored ID with equals; a null argument matches nothing, and among
		// duplicate IDs the earliest field wins.
		return tableFields.stream().filter(field -> field.id.equals(fieldId)).findFirst().orElse(null);
	}

	public TableField getTableFieldByName(String fieldName) {
		// Same rules as the ID lookup, but matched on the model name, not the database column
		// name.
		return tableFields.stream().filter(field -> field.name.equals(fieldName)).findFirst().orElse(null);
	}

	public TableIndex getTableIndex(String indexId) {
		return tableIndexes.stream().filter(index -> index.id.equals(indexId)).findFirst().orElse(null);
	}

	/**
	 * @return 默认排序索引，未设置时返回null
	 */
	public TableIndex getDefaultOrderBy() {
		// When defaultOrderBy_refid is null, no index matches and the result is null.
		return getTableIndex(defaultOrderBy_refid);
	}

	/**
	 * @return 以本表为主表（DataTypeRelation指向本表）的字符串数据类型
	 */
	public List<GOT_DataTypeString> getDataTypesForMainTable() {
		// Scans every string data type known to GOTManager and keeps those with a relation whose
		// table_refid equals this table's id; each call builds a new list.
		return ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataTypeString.class).stream()
				.filter(dataType -> dataType.getDataTypeRelation() != null
						&& id.equals(dataType.getDataTypeRelation().table_refid))
				.collect(Collectors.toList());
	}
}
