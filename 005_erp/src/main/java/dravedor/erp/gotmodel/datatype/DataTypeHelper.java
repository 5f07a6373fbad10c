/*
 * Converts text into the Java value for each DravedorDataType, mapping blank input to a per-type
 * default. cast dispatches on the type and sends dates and times to strict SimpleDateFormat
 * patterns. On a NumberFormatException or ERPException it either rethrows with the value and type
 * name or retries with null to return the default.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串与字段数据类型之间的转换
 */
public final class DataTypeHelper {

	/**
	 * 将字符串转换为数据类型对应的值，空值转换为该类型的默认值（空日期/时间为对应的Null值）
	 * @param dataType 数据类型
	 * @param value 字符串值
	 * @param trim 转换前是否去除首尾空白
	 * @param throwException 转换失败时是否抛出异常，否则返回默认值
	 */
	public static Object cast(DravedorDataType dataType, String value, boolean trim, boolean throwException) {
		// With trim false, " 12" reaches Long.parseLong and fails, though a whitespace-only value
		// still counts as blank.
		if (value != null && trim) {
			value = value.trim();
		}
		try {
			switch (dataType) {
			case TypeString:
			case TypeClob:
			case TypeComponent:
				// String-like types never return null: null becomes "", and any other text, blanks
				// included, is kept.
				return value == null ? "" : value;
			case TypeLong:
				return StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
			case TypeDecimal:
				return StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
			case TypeEnum:
				return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
			case TypeBoolean:
				// True for "1" or for "true" in any letter case; anything else, including null,
				// gives false.
				return "1".equals(value) || Boolean.parseBoolean(value);
			case TypeDate:
				return castDate(value);
			case TypeTime:
				return castTime(value);
			case TypeDateTime:
				return castDateTime(value);
			default:
				throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型【%s】不支持由字符串转换", dataType));
			}
		} catch (NumberFormatException | ERPException e) {
			if (throwException) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("值【%s】不能转换为%s类型", value, dataType.getValue()), e);
			}
			// The retry passes null with throwException true: supported types return their
			// default, while a type with no branch throws again and is reported as a conversion
			// error.
			return cast(dataType, null, false, true);
		}
	}

	public static Date castDate(String value) {
		if (StringUtils.isBlank(value)) {
			return SysDateHelper.dateNull();
		}
		return new Date(parse("yyyy-MM-dd", value).getTime());
	}

	public static Time castTime(String value) {
		if (StringUtils.isBlank(value)) {
			return SysTimeHelper.timeNull();
		}
		return new Time(parse("HH:mm:ss", value).getTime());
	}

	public static Timestamp castDateTime(String value) {
		if (StringUtils.isBlank(value)) {
			return SysDateTimeHelper.dateTimeNull();
		}
		// Chosen by trimmed length: up to 10 characters, as in a bare yyyy-MM-dd value, parses as
		// a date at midnight, and anything longer needs the full date-time pattern.
		String pattern = value.trim().length() <= 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
		return new Timestamp(parse(pattern, value).getTime());
	}

	private static java.util.Date parse(String pattern, String value) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// 不存在的日期、时间（如2月30日、25时）不顺延
		format.setLenient(false);
		try {
			return format.parse(value.trim());
		} catch (ParseException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("值【%s】不符合格式%s", value, pattern), e);
		}
	}
}
