/*
 * Maps a DATE column to java.sql.Date. It reads SQL NULL as the value SysDateHelper.dateNull()
 * returns, and writes either null or that empty date as NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 日期字段：空日期（{@link SysDateHelper#dateNull()}）与数据库NULL互相转换
 */
public class DateType extends AbstractImmutableType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.DATE };
	}

	@Override
	public Class<?> returnedClass() {
		return Date.class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		Date value = rs.getDate(names[0]);
		return value == null ? SysDateHelper.dateNull() : value;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		// The empty date is compared by reference, so only the very object dateNull() returns is
		// written as NULL; any other Date, even an equal one, is written as a date.
		if (value == null || value == SysDateHelper.dateNull()) {
			st.setNull(index, Types.DATE);
		} else {
			st.setDate(index, (Date) value);
		}
	}
}
