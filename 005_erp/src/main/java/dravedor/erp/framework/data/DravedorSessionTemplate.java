/*
 * Runs a callback between creating a DravedorSession from DravedorSessionFactory and closing it,
 * and turns every failure into an unchecked exception. The Runnable and Supplier overloads only
 * adapt to the DravedorSessionCallBack form.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.function.Supplier;

/**
 * DravedorSession使用模板：在模板内创建GongqiSession并执行封装的方法，结束后关闭GongqiSession，
 * 出错时回滚未完成的事务。使用此模板来获取GongqiSession，可防止GongqiSession泄露。
 */
public class DravedorSessionTemplate {

	/**
	 * 执行模板内封装的方法
	 * 
	 * @param callback
	 *            模板内部封装的方法
	 * @return 返回模板内部封装的方法的返回数据
	 * @throws ERPException
	 *             或父类异常
	 */
	public static <T> T run(DravedorSessionCallBack<T> callback) {

		DravedorSession dravedorSession = null;
		try {
			// If creation throws, dravedorSession stays null, so both the rollback and the close
			// below are skipped.
			dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).newDravedorSession();

			T result = callback.execute();

			// This throw is caught by the catch below, which rolls the open transaction back
			// before rethrowing, so no open transaction outlives the template.
			if (dravedorSession.existsTransaction() == true)
				throw new ERPException(ERPExceptionType.WARN, "关闭Session前，仍存在未提交事务！");

			return result;
		} catch (Throwable e) {
			if (dravedorSession != null && dravedorSession.existsTransaction() == true) {
				dravedorSession.rollbackTransaction();
			}

			// RuntimeExceptions, including the ERPException thrown above, pass through unchanged;
			// checked exceptions and Errors are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			throw new ERPException("数据访问操作时出现错误", e);
		} finally {
			// Any exception from close is swallowed so it cannot replace the result or the
			// exception already in flight.
			try {
				if (dravedorSession != null)
					dravedorSession.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 执行模板内封装的方法，不带返回数据
	 * 
	 * @param runnable
	 *            模板内部封装的方法
	 * @throws ERPException
	 *             或父类异常
	 */
	public static void run(final Runnable runnable) {
		run(new DravedorSessionCallBack<Void>() {
			@Override
			public Void execute() throws Throwable {
				runnable.run();
				return null;
			}
		});
	}

	/**
	 * 执行模板内封装的方法，可返回数据给调用者
	 * 
	 * @param supplier
	 *            模板内部封装的方法
	 * @return 返回模板内部封装的方法的返回数据
	 * @throws ERPException
	 *             或父类异常
	 */
	public static <T> T run(final Supplier<T> supplier) {
		return run(new DravedorSessionCallBack<T>() {
			@Override
			public T execute() throws Throwable {
				return supplier.get();
			}
		});
	}

}
