/*
 * Writes debug-level trace lines when client calls enter and leave and when records are inserted,
 * updated or deleted; client-call lines carry the current trace id. Messages are built lazily
 * through suppliers, so no formatting happens when debug logging is off.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.function.Supplier;

/**
 * 调试跟踪：在调试日志级别下记录客户端调用的进出和记录的增删改
 */
public class SysDebugHelper {
	/**
	 * The single shared instance returned by getInstance.
	 */
	private static final SysDebugHelper instance = new SysDebugHelper();
	private static Logger log = Logger.getLogger(SysDebugHelper.class);

	public static SysDebugHelper getInstance() {
		return instance;
	}

	public void clientCallIn(Command command, boolean autoCreateDravedorSession) {
		debug(() -> String.format("客户端调用开始[%s]：%s %s.%s%s，参数%s，自动创建DravedorSession：%s", ThreadLocalManager.getTraceId(),
				command.classType, command.className, command.methodName, command.argType, command.argValue,
				autoCreateDravedorSession));
	}

	public void clientCallOut(Object result) {
		debug(() -> String.format("客户端调用结束[%s]：返回%s", ThreadLocalManager.getTraceId(), result));
	}

	public void clientCallOut(Exception e) {
		if (log.isDebugEnabled()) {
			log.debug(String.format("客户端调用异常[%s]", ThreadLocalManager.getTraceId()), e);
		}
	}

	public void recordInsert(DravedorRecord record) {
		debug(() -> String.format("新增记录【%s】：%s", record.getClass().getName(), record.castToMap()));
	}

	public void recordUpdate(DravedorRecord record) {
		debug(() -> String.format("更新记录【%s】：%s", record.getClass().getName(), record.castToMap()));
	}

	public void recordDelete(DravedorRecord record) {
		debug(() -> String.format("删除记录【%s】：RecId=%s", record.getClass().getName(), record.getRecId()));
	}

	/**
	 * Any failure while building the message, for example inside castToMap, is logged at debug
	 * level instead of being thrown back to the traced code.
	 */
	private void debug(Supplier<String> message) {
		if (!log.isDebugEnabled()) {
			return;
		}
		try {
			log.debug(message.get());
		} catch (Throwable e) {
			log.debug("调试信息记录错误", e);
		}
	}
}
