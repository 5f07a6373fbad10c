/*
 * Formats business log records into one pipe-separated line and passes it, with a record kind and
 * a data area, to the BizLogAppenderChain found in ObjectContainer. Each public method fixes the
 * field order of its own record. The service and form records use their data area both to route
 * the line and as a field in it; server start records carry no data area.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Date;

/**
 * 业务日志：服务启动、服务调用、表单操作，每条记录以“|”分隔，交给{@link BizLogAppenderChain}输出
 */
public final class Log {
	private static final String SEPARATOR = "|";

	/**
	 * Joins values with |, writing a Date to the millisecond and null as an empty field. Example:
	 * the values s1, null and true give s1||true.
	 */
	private static void write(String kind, String dataArea, Object... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			Object value = values[i];
			// Null fails the Date test and falls through to the empty-string branch.
			sb.append(value instanceof Date ? DateTimeUtils.formatToMillisecond((Date) value)
					: value == null ? "" : value);
		}
		ObjectContainer.getInstance(BizLogAppenderChain.class).append(kind, dataArea, sb.toString());
	}

	public static void logServerStart(String serverStatId, String version, boolean debug, boolean cluster,
			Date startedTime, String ipAddress, String hostName, String operationSystem, String remark) {
		write("ServerStart", null, serverStatId, version, debug, cluster, startedTime, ipAddress, hostName,
				operationSystem, remark);
	}

	public static void logServiceDispatcher(String serverStatId, String dataArea, String userId, String userName,
			String clientSessionId, String requestUUID, Date startTime, long duration, Method method,
			Object instance, String remark) {
		// The class name comes from the instance, else from the method's declaring class, else it
		// is null and written as an empty field.
		String className = instance != null ? instance.getClass().getName()
				: method != null ? method.getDeclaringClass().getName() : null;
		// dataArea appears twice: once to route the entry, and once as a field of the line.
		write("ServiceDispatcher", dataArea, serverStatId, dataArea, userId, userName, clientSessionId, requestUUID,
				startTime, duration, className, ReflectionUtils.getMethodSign(method), remark);
	}

	public static void logDravedorForm(String serverStatId, String dataArea, String userId, String userName,
			String clientSessionId, String requestUUID, Date time, String operationId, String formId,
			String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
		write("DravedorForm", dataArea, serverStatId, dataArea, userId, userName, clientSessionId, requestUUID, time,
				operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName, remark);
	}
}
