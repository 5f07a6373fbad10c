package dravedor.designer.rmi;

import java.rmi.Remote;
import java.util.List;
import java.util.Map;

/**
 * 代码操作远程接口：由开发工具插件以RMI绑定在rmi://host:&lt;PortPrefix*10+9&gt;/code，设计器通过它修改实体的Java源码
 */
public interface CodeOperation extends Remote {

	/**
	 * 获取类型中已实现的方法
	 *
	 * @param entityName 实体名称
	 * @param fullyQualifiedName 类型全名
	 * @param nodeName 节点名称
	 * @return 方法描述（modifier、methodName、parameterTypes等）
	 */
	List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName, String nodeName) throws Exception;

	/**
	 * 获取类型中可覆盖而未实现的方法
	 */
	List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName, String nodeName) throws Exception;

	/**
	 * 覆盖父类方法
	 */
	boolean overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes) throws Exception;

	/**
	 * 在编辑器中打开方法，方法名为空时打开类型
	 */
	boolean openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception;

	/**
	 * 删除方法
	 */
	boolean deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception;
}
