/*
 * Maps a CLOB column to String. It reads the whole CLOB as text and writes with setString, and SQL
 * NULL maps to null in both directions.
 */
package dravedor.erp.framework.hibernate.usertype;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 大文本字段：数据库CLOB（MySQL LONGTEXT）映射为String
 */
public class ClobStringType extends AbstractImmutableType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.CLOB };
	}

	@Override
	public Class<?> returnedClass() {
		return String.class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		Clob clob = rs.getClob(names[0]);
		// CLOB positions start at 1, so this reads from the first character for the full length,
		// narrowed to int.
		return clob == null ? null : clob.getSubString(1, (int) clob.length());
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.CLOB);
		} else {
			st.setString(index, (String) value);
		}
	}
}
