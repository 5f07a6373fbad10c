/*
 * Reads a field by reflection, including private ones, and wraps any reflective failure in an
 * ERPException that names the class and field.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.reflect.Field;

public final class ReflectUtils {

	/**
	 * 读取对象在指定类中声明的字段值（包括私有和受保护字段）
	 */
	public static Object getField(Class<?> declaringClass, String fieldName, Object target) {
		try {
			// getDeclaredField searches only declaringClass itself, not its superclasses, so the
			// caller must pass the class that declares the field.
			Field field = declaringClass.getDeclaredField(fieldName);
			// Lifts the private and protected access checks before the read; for a static field,
			// Field.get ignores target.
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("读取%s的字段%s错误", declaringClass.getName(), fieldName), e);
		}
	}
}
