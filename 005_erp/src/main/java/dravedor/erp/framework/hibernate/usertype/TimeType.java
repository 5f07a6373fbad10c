/*
 * Maps a TIME column to java.sql.Time. It reads SQL NULL as the value SysTimeHelper.timeNull()
 * returns, and writes either null or that empty time as NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

/**
 * 时间字段：空时间（{@link SysTimeHelper#timeNull()}）与数据库NULL互相转换
 */
public class TimeType extends AbstractImmutableType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.TIME };
	}

	@Override
	public Class<?> returnedClass() {
		return Time.class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		Time value = rs.getTime(names[0]);
		return value == null ? SysTimeHelper.timeNull() : value;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		// Compared by reference, so only the very object timeNull() returns becomes NULL; an equal
		// but distinct Time is written as a time.
		if (value == null || value == SysTimeHelper.timeNull()) {
			st.setNull(index, Types.TIME);
		} else {
			st.setTime(index, (Time) value);
		}
	}
}
