/*
 * Runs the override-method command through a CodeOperationImpl created for this one call and
 * unexports it afterwards. className and methodName are required, and nodeName is optional.
 */
package info.dravedor.command.impl;

import dravedor.designer.rmi.CodeOperation;
import dravedor.gdt.code.CodeOperationImpl;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import java.rmi.server.UnicastRemoteObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 覆盖方法：在层源码工程的类中覆盖（或新增）方法并在编辑器中打开，与远程代码操作{@link CodeOperation#overrideMethod}相同
 */
public class OverrideMethodCommandHandlerImpl implements CommandHandler {
	private static Logger log = Logger.getLogger(OverrideMethodCommandHandlerImpl.class);

	@Override
	public boolean handle(Command command) {
		CodeOperationImpl operation = null;
		try {
			String[] parameterTypes = StringUtils.split(StringUtils.defaultString(command.getParameter("parameterTypes")), '@');
			operation = new CodeOperationImpl();
			return operation.overrideMethod(command.getRequiredParameter("className"), command.getRequiredParameter("methodName"),
					command.getParameter("nodeName"), parameterTypes);
		} catch (Exception e) {
			log.error(String.format("处理命令错误：%s", command), e);
			return false;
		} finally {
			if (operation != null) {
				try {
					// Forced unexport in finally, so the object does not stay exported whether the
					// override succeeded or threw. A failure here is only logged as a warning and
					// does not change the result.
					UnicastRemoteObject.unexportObject(operation, true);
				} catch (Exception e) {
					log.warn("释放代码操作对象错误", e);
				}
			}
		}
	}
}
