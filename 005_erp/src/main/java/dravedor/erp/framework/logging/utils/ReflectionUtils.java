/*
 * Builds a readable signature string from a reflected method: its name followed by the simple
 * names of its parameter types.
 */
package dravedor.erp.framework.logging.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class ReflectionUtils {

	/**
	 * 方法签名：方法名(参数类型,...)
	 */
	public static String getMethodSign(Method method) {
		if (method == null) {
			// A null method gives an empty string instead of throwing.
			return "";
		}
		// For foo(String, int[]) this yields "foo(String,int[])", and a parameterless method
		// yields "foo()".
		return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName)
				.collect(Collectors.joining(",", "(", ")"));
	}
}
