/*
 * Logs an exception at the level given by its ERPException type, then always rethrows it as an
 * ERPException.
 */
package dravedor.erp.framework.exception;

import dravedor.erp.framework.logging.Logger;

/**
 * 异常处理策略：按异常级别记录日志，再以运行时异常抛给调用方
 */
public final class ExceptionPolicy {
	private static Logger log = Logger.getLogger(ExceptionPolicy.class);

	public static void handleException(Exception e, String policyName) {
		// Non-ERP exceptions are wrapped at ERROR level with their own message. Example: policy
		// ServicePolicy and message boom are logged as [ServicePolicy]boom.
		ERPException erpException = e instanceof ERPException ? (ERPException) e
				: new ERPException(ERPExceptionType.ERROR, e.getMessage(), e);
		String message = String.format("[%s]%s", policyName, erpException.getMessage());
		switch (erpException.getExceptionType()) {
		case DEBUG:
			log.debug(message, e);
			break;
		case INFO:
			log.info(message, e);
			break;
		case WARN:
			log.warn(message, e);
			break;
		default:
			log.error(message, e);
		}
		// The log entry holds the original exception, but what is thrown is the wrapper whenever
		// wrapping happened.
		throw erpException;
	}
}
