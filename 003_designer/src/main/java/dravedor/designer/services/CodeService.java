/*
 * Declares method-maintenance operations on classes addressed by classID; each returns either a
 * success flag or a method list.
 */
package dravedor.designer.services;

/**
 * 代码服务：通过开发工具插件（RMI）维护实体类中的方法。classID格式为&lt;实体ID&gt;-Form或&lt;实体ID&gt;-FormDataSource-&lt;数据源ID&gt;，
 * 表实体为&lt;实体ID&gt;
 */
public interface CodeService {
	boolean addMethod(String classID);

	/**
	 * Deletion and editing select a method by its name together with a parameter-type string.
	 */
	boolean deleteMethod(String classID, String methodName, String parameterTypes);

	boolean editMethod(String classID, String methodName, String parameterTypes);

	/**
	 * @return 可覆盖的方法列表
	 */
	Object getMethodsCanbeOverride(String classID, String superClass);

	/**
	 * @return 已实现的方法列表
	 */
	Object getMethodsImplemented(String classID, String clientInterface);

	boolean overrideMethod(String classID, String methodName, String declaringClass, String parameterTypes);
}
