/*
 * Base Hibernate UserType for immutable values. Equality and hashing go to the values themselves,
 * and caching and merging pass values through deepCopy, which returns the same instance here.
 */
package dravedor.erp.framework.hibernate.usertype;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.usertype.UserType;

/**
 * 值不可变（更新时整体替换）的自定义类型基类
 */
abstract class AbstractImmutableType implements UserType {

	@Override
	public boolean equals(Object x, Object y) {
		return Objects.equals(x, y);
	}

	@Override
	public int hashCode(Object x) {
		return Objects.hashCode(x);
	}

	@Override
	public Object deepCopy(Object value) {
		// Returning the value itself matches isMutable being false. A subclass that overrides
		// deepCopy also changes what disassemble, assemble and replace return.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) {
		// The cast requires stored values to be Serializable.
		return (Serializable) deepCopy(value);
	}

	@Override
	public Object assemble(Serializable cached, Object owner) {
		return deepCopy(cached);
	}

	@Override
	public Object replace(Object original, Object target, Object owner) {
		return deepCopy(original);
	}
}
