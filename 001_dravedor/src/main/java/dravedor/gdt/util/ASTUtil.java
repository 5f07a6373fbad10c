/*
 * Turns a method binding's parameter types into qualified names with generics erased, e.g. a
 * List<String> parameter gives java.util.List, and returns an empty array for a method with no
 * parameters.
 */
package dravedor.gdt.util;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * JDT AST工具
 */
public final class ASTUtil {

	/**
	 * @return 方法各参数类型擦除泛型后的全限定名，如java.util.List
	 */
	public static String[] getParameterTypeNames(IMethodBinding method) {
		ITypeBinding[] parameterTypes = method.getParameterTypes();
		String[] names = new String[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			names[i] = parameterTypes[i].getErasure().getQualifiedName();
		}
		return names;
	}
}
