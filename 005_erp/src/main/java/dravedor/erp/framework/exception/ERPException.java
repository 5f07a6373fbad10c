/*
 * Framework runtime exception carrying a severity level and an optional error code. The level is
 * ERROR unless a constructor is given one, and the error code can only be set after construction.
 */
package dravedor.erp.framework.exception;

/**
 * 框架统一的运行时异常，带异常级别和错误码
 */
public class ERPException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructors without a type leave this at ERROR; ExceptionPolicy chooses the log level from
	 * it.
	 */
	private ERPExceptionType exceptionType = ERPExceptionType.ERROR;

	/**
	 * Null until setErrorCode is called.
	 */
	private String errorCode;

	public ERPException(String message) {
		super(message);
	}

	public ERPException(Throwable cause) {
		super(cause);
	}

	public ERPException(String message, Throwable cause) {
		super(message, cause);
	}

	public ERPException(ERPExceptionType exceptionType, String message) {
		super(message);
		this.exceptionType = exceptionType;
	}

	public ERPException(ERPExceptionType exceptionType, Throwable cause) {
		super(cause);
		this.exceptionType = exceptionType;
	}

	public ERPException(ERPExceptionType exceptionType, String message, Throwable cause) {
		super(message, cause);
		this.exceptionType = exceptionType;
	}

	public ERPExceptionType getExceptionType() {
		return exceptionType;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
