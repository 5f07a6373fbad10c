/*
 * Login failure exception, always at WARN level, with a default message when only a cause is
 * given.
 */
package dravedor.erp.framework.exception;

/**
 * 登录失败异常
 */
public class LoginFailException extends ERPException {
	private static final long serialVersionUID = 1L;

	public LoginFailException(Throwable cause) {
		super(ERPExceptionType.WARN, "登录失败", cause);
	}

	public LoginFailException(String message, Throwable cause) {
		super(ERPExceptionType.WARN, message, cause);
	}
}
