/*
 * Refers to a method of a Class entity by the entity's ID, the method name and the parameter
 * types, and resolves it by reflection on first use. Resolution looks the entity up in GOTManager
 * and builds a class name from the entity's package prefix, its modified layer and the name's
 * simple value. It then loads that class and searches it and its superclasses for the declared
 * method. The loaded class and the method are cached, and invoke depends on getClassMethod having
 * set both before it builds an instance.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * 注入FormItem的Class实体方法；类为Class实体修改层中的&lt;包前缀&gt;.layers.&lt;层&gt;.classes.X
 */
public class FormItemMethod {
	private final String classEntityId;
	private final String methodName;
	private final Class<?>[] parameterTypes;
	private Class<?> entityClass;
	private Method classMethod;

	public FormItemMethod(String classEntityId, String methodName, Class<?>... parameterTypes) {
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		// A null varargs array is replaced by an empty one, so the search looks for a method with
		// no parameters.
		this.parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes;
	}

	public String getClassEntityId() {
		return classEntityId;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public synchronized Method getClassMethod() {
		// Synchronized so the cache is filled only once. A failed lookup leaves classMethod null,
		// so the next call tries again.
		if (classMethod == null) {
			GOT_Class classEntity = ObjectContainer.getInstance(GOTManager.class).getClass(classEntityId);
			Objects.requireNonNull(classEntity, String.format("无效的ClassEntityId：%s", classEntityId));
			String entityName = classEntity.getName();
			// A name in namespace form keeps everything before its last dot as the package prefix;
			// any other name uses dravedor.erp. Example: a plain name in modified layer L yields
			// dravedor.erp.layers.L.classes followed by the name's simple value.
			String packagePrefix = GOTDom4jUtils.isNamespaceId(entityName)
					? entityName.substring(0, entityName.lastIndexOf('.'))
					: "dravedor.erp";
			String className = String.format("%s.layers.%s.classes.%s", packagePrefix, classEntity.getModifiedLayer(),
					GOTDom4jUtils.getSimpleValue(entityName));
			try {
				entityClass = ClassUtils.loadClass(className);
				// getDeclaredMethod finds non-public methods but only those declared on that one
				// class, so the loop climbs the superclasses and stops at the first match.
				for (Class<?> cls = entityClass; cls != null && classMethod == null; cls = cls.getSuperclass()) {
					try {
						classMethod = cls.getDeclaredMethod(methodName, parameterTypes);
					} catch (NoSuchMethodException e) {
						// 继续查找父类
					}
				}
			} catch (ClassNotFoundException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("Class实体【%s】对应的类%s不存在", classEntityId, className), e);
			}
			if (classMethod == null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("Class实体【%s】对应的类%s不存在方法%s", classEntityId, className, methodName));
			}
		}
		return classMethod;
	}

	/**
	 * 调用方法：静态方法直接调用，实例方法在新建的实例上调用
	 */
	public CommandResult invoke(CommandArg arg) throws IllegalAccessException, InvocationTargetException {
		Method method = getClassMethod();
		Object instance = null;
		if (!Modifier.isStatic(method.getModifiers())) {
			try {
				// An instance method needs a no-argument constructor, and a new instance is built
				// on every call, so no instance state carries over between invocations.
				instance = entityClass.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | NoSuchMethodException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("构建类%s实例错误", entityClass.getName()), e);
			}
		}
		// The method receives only the CommandArg, so it must take exactly that one argument. Its
		// return value is cast to CommandResult.
		return (CommandResult) method.invoke(instance, arg);
	}
}
