/*
 * INFO-level exception with a fixed message, so ExceptionPolicy logs it at info.
 */
package dravedor.erp.framework.exception;

/**
 * 事务回滚完成后抛出，通知调用方事务已回滚
 */
public class TransactionRollbackNotifyException extends ERPException {
	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException() {
		super(ERPExceptionType.INFO, "事务已回滚");
	}
}
