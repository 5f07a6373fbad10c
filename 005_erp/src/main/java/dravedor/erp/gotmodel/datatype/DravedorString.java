/*
 * Holds a string normalised by one shared routine: optional trim, then case conversion, then a
 * maximum-length check. setValue takes these rules from the GOT_DataTypeString registered for the
 * runtime subclass. formatValue applies a table field's own rules without needing an instance.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串类型值：按规则规范化（去除首尾空白、大小写转换、长度校验），空值为""。
 * 设计器为每个字符串数据类型生成DataType_X子类，其规则取自该类对应的数据类型实体
 */
public class DravedorString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// The data type is looked up on every call, so an unregistered class fails at the first
		// setValue, not at construction.
		String dataTypeName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		GOT_DataTypeString dataType = dataTypeName == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_DataTypeString.class, dataTypeName);
		if (dataType == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("类%s没有对应的字符串数据类型", getClass().getName()));
		}
		this.value = format(value, dataType.isTrim(), dataType.getChangeCase(), dataType.getStringSize());
	}

	/**
	 * 按表字段的规则规范化字符串值
	 */
	public static String formatValue(TableFieldString tableField, String value) {
		return format(value, tableField.isTrim(), tableField.getChangeCase(), tableField.getStringSize());
	}

	private static String format(String value, boolean trim, String changeCase, int stringSize) {
		// Null becomes "" before any rule runs, so it never fails the length check.
		if (value == null) {
			return "";
		}
		if (trim) {
			value = value.trim();
		}
		// Matched by prefix ignoring case, so "Upper" and "UPPERCASE" both convert; null or other
		// text leaves the case alone.
		if (StringUtils.startsWithIgnoreCase(changeCase, "Upper")) {
			value = value.toUpperCase();
		} else if (StringUtils.startsWithIgnoreCase(changeCase, "Lower")) {
			value = value.toLowerCase();
		}
		// Checked after trim and case change, and a size of 0 or less means no limit; with size 3,
		// "abcd" raises a WARN.
		if (stringSize > 0 && value.length() > stringSize) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("值【%s】长度%s超过最大长度%s", value, value.length(), stringSize));
		}
		return value;
	}
}
