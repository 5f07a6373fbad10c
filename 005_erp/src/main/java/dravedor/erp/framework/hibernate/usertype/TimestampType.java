/*
 * Maps a TIMESTAMP column to java.sql.Timestamp. It reads SQL NULL as the value
 * SysDateTimeHelper.dateTimeNull() returns, and writes either null or that empty date-time as
 * NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.gotmodel.util.SysDateTimeHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * 日期时间字段：空日期时间（{@link SysDateTimeHelper#dateTimeNull()}）与数据库NULL互相转换
 */
public class TimestampType extends AbstractImmutableType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.TIMESTAMP };
	}

	@Override
	public Class<?> returnedClass() {
		return Timestamp.class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		Timestamp value = rs.getTimestamp(names[0]);
		return value == null ? SysDateTimeHelper.dateTimeNull() : value;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		// Compared by reference, so only the very object dateTimeNull() returns becomes NULL; an
		// equal but distinct Timestamp is written as a timestamp.
		if (value == null || value == SysDateTimeHelper.dateTimeNull()) {
			st.setNull(index, Types.TIMESTAMP);
		} else {
			st.setTimestamp(index, (Timestamp) value);
		}
	}
}
