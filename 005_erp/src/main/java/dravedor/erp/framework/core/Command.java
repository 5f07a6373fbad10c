/*
 * Carries one remote call from the client as a plain JSON-bound object: the target class and
 * method, an instance reference, parallel lists of argument type names and values, and the
 * expected return type. getCommandType classifies the call from className and methodName alone,
 * which lets logging, login and data-area lookups be told apart from ordinary service calls.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.annotation.JSONField;

import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.UserSessionService;

import java.util.List;

/**
 * 客户端的远程调用命令，由{@link ServiceDispatcher}执行
 */
public class Command {
	/** 调用的对象类型：service、layerForm、layerReport、job、new */
	public String classType;
	public String className;
	public String methodName;
	public String instanceType;
	public String instanceId;
	/** 参数类型，可为{@link CommandHelper}登记的别名或完全限定类名 */
	public List<String> argType;
	public List<Object> argValue;
	public String returnType;
	public String requestUUID;
	/** 服务端直接指定的调用对象，不从客户端数据读取 */
	@JSONField(serialize = false, deserialize = false)
	public Object instance;

	/**
	 * 命令类型，由调用的类和方法决定
	 */
	@JSONField(serialize = false)
	public CommandType getCommandType() {
		if (ClientLoggingService.class.getName().equals(className)) {
			return CommandType.ClientLogging;
		}
		if (UserSessionService.class.getName().equals(className)) {
			if ("login".equals(methodName)) {
				return CommandType.Login;
			}
			if ("getDataAreas".equals(methodName)) {
				return CommandType.GetDataAreas;
			}
		}
		// Any other class, or any other method of the session service, falls back to Service. A
		// null className or methodName also lands here, because equals is called on the constant
		// side.
		return CommandType.Service;
	}
}
