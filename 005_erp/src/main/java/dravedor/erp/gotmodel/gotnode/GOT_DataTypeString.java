/*
 * String data type whose size, trim and case settings, and its link to a main table, fall back
 * along the Extends chain when not set locally. The nested DataTypeRelation holds table and field
 * ids and resolves them through GOTManager on every call. getEffectiveRelation picks the nearest
 * relation in the chain, and getRefTable, getRefField, getRefFilterField and getFilterSysActive
 * all read from it. A type with no relation of its own therefore behaves like its nearest string
 * ancestor that has one.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：字符串数据类型，可通过DataTypeRelation关联主表字段</p>
 */
public class GOT_DataTypeString extends GOT_DataType {

	/**
	 * 数据类型关联的主表、主表字段及过滤字段
	 */
	public class DataTypeRelation {
		String id;
		String name;
		String table_refid;
		String field_refid;
		String filterField_refid;
		boolean validateDelete;
		boolean filterSysActive;
		/**
		 * Fixed-value conditions placed on main table fields, kept in parse order.
		 */
		List<DataTypeRelationItemFixed> relationItems = new ArrayList<>();

		/**
		 * 固定值关联项：主表字段取固定值
		 */
		public class DataTypeRelationItemFixed {
			String id;
			String name;
			String field_refid;
			String fixedValue;

			public String getFixedValue() {
				return fixedValue;
			}

			/**
			 * Looks the field id up in the relation's table, fetched anew on each call; returns
			 * null when that table is not loaded.
			 */
			public GOT_Table.TableField getRefTableField() {
				GOT_Table table = getRefTable();
				return table == null ? null : table.getTableField(field_refid);
			}
		}

		public List<DataTypeRelationItemFixed> getRelationItems() {
			return relationItems;
		}

		/**
		 * @return 是否校验主表记录存在（删除时校验引用）
		 */
		public boolean isValidateDelete() {
			return validateDelete;
		}

		public GOT_Table getRefTable() {
			return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
		}

		GOT_Table.TableField getRefTableField(String fieldId) {
			GOT_Table table = getRefTable();
			// Returns null for a missing table or a null field id, so an unset filter field gives
			// null instead of a failed lookup.
			return table == null || fieldId == null ? null : table.getTableField(fieldId);
		}
	}

	/**
	 * 字符串长度，-1表示取继承的数据类型的长度
	 */
	int stringSize;

	/**
	 * 是否去除首尾空白，继承的数据类型去除时也去除
	 */
	boolean trim;

	/**
	 * 大小写转换：Upper（转大写）、Lower（转小写），为空时取继承的数据类型的设置
	 */
	String changeCase;

	DataTypeRelation dataTypeRelation;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeString;
	}

	public int getStringSize() {
		// -1 means inherit: -1 extending a string type of size 20 returns 20. If the parent is not
		// a string type, -1 is returned unchanged.
		if (stringSize == -1 && getExtendsEntity() instanceof GOT_DataTypeString) {
			return ((GOT_DataTypeString) getExtendsEntity()).getStringSize();
		}
		return stringSize;
	}

	public boolean isTrim() {
		// Trim is OR-ed down the chain, so true anywhere up the Extends chain makes it true and a
		// child cannot switch off a parent's trimming.
		return trim || (getExtendsEntity() instanceof GOT_DataTypeString && ((GOT_DataTypeString) getExtendsEntity()).isTrim());
	}

	public String getChangeCase() {
		// A blank value inherits, while a non-blank value such as Upper overrides the parent.
		if (StringUtils.isBlank(changeCase) && getExtendsEntity() instanceof GOT_DataTypeString) {
			return ((GOT_DataTypeString) getExtendsEntity()).getChangeCase();
		}
		return changeCase;
	}

	/**
	 * @return 本数据类型定义的关联，未定义时返回null
	 */
	public DataTypeRelation getDataTypeRelation() {
		return dataTypeRelation;
	}

	/**
	 * @return 生效的关联：本数据类型未定义时取继承的字符串数据类型的关联
	 */
	private DataTypeRelation getEffectiveRelation() {
		// Recurses until a type with its own relation is found. It returns null when no string
		// type up the chain defines one, or when the chain reaches a non-string type.
		if (dataTypeRelation == null && getExtendsEntity() instanceof GOT_DataTypeString) {
			return ((GOT_DataTypeString) getExtendsEntity()).getEffectiveRelation();
		}
		return dataTypeRelation;
	}

	public boolean hasMainTable() {
		// True only when an effective relation exists and its table id resolves in GOTManager.
		return getRefTable() != null;
	}

	public GOT_Table getRefTable() {
		DataTypeRelation relation = getEffectiveRelation();
		return relation == null ? null : relation.getRefTable();
	}

	public GOT_Table.TableField getRefField() {
		DataTypeRelation relation = getEffectiveRelation();
		// Both field getters go through DataTypeRelation.getRefTableField, so they return null
		// when the table is not loaded or the field id is null.
		return relation == null ? null : relation.getRefTableField(relation.field_refid);
	}

	public GOT_Table.TableField getRefFilterField() {
		DataTypeRelation relation = getEffectiveRelation();
		return relation == null ? null : relation.getRefTableField(relation.filterField_refid);
	}

	/**
	 * @return 关联主表记录时是否只取启用（SysActive）的记录
	 */
	public boolean getFilterSysActive() {
		DataTypeRelation relation = getEffectiveRelation();
		// False when no relation applies anywhere in the chain.
		return relation != null && relation.filterSysActive;
	}
}
