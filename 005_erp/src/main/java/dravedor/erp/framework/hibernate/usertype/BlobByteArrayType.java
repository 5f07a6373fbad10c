/*
 * Maps a BLOB column to byte[] and treats arrays as mutable. Equality and hashing compare
 * contents, and every copy Hibernate asks for through deepCopy is a fresh clone.
 */
package dravedor.erp.framework.hibernate.usertype;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * 二进制字段：数据库BLOB（MySQL LONGBLOB）映射为byte[]
 */
public class BlobByteArrayType extends AbstractImmutableType {

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.BLOB };
	}

	@Override
	public Class<?> returnedClass() {
		return byte[].class;
	}

	@Override
	public boolean equals(Object x, Object y) {
		// The same reference, including both null, counts as equal; otherwise contents are
		// compared, so two separate arrays with the same bytes are equal.
		return x == y || (x != null && y != null && Arrays.equals((byte[]) x, (byte[]) y));
	}

	@Override
	public int hashCode(Object x) {
		// Content-based to match equals; a null array hashes to 0.
		return Arrays.hashCode((byte[]) x);
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
		return rs.getBytes(names[0]);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.BLOB);
		} else {
			st.setBytes(index, (byte[]) value);
		}
	}

	@Override
	public Object deepCopy(Object value) {
		// Cloning keeps Hibernate's snapshot apart from the array the entity holds, so in-place
		// edits to that array show up as changes.
		return value == null ? null : ((byte[]) value).clone();
	}

	@Override
	public boolean isMutable() {
		return true;
	}
}
