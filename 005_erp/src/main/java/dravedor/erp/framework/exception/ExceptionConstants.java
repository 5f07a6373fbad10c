/*
 * String constants for the service exception policy name and the missing-user-session error code.
 */
package dravedor.erp.framework.exception;

public final class ExceptionConstants {

	/**
	 * 服务调用的异常处理策略
	 */
	public static final String SERVICE_EXCEPTION_POLICY = "ServicePolicy";

	/**
	 * 用户Session不存在，客户端可重新登录后重试
	 */
	public static final String USER_SESSION_NOT_EXISTS_ERROR_CODE = "USER_SESSION_NOT_EXISTS";
}
