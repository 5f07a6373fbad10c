package dravedor.erp.framework.data;

/**
 * DravedorSession封装函数模板
 * 
 * @param <T>
 *            模板调用完成之后，可返回特定数据类型的数据给调用者
 */
public interface DravedorSessionCallBack<T> {
	/**
	 * 执行模板内封装的方法，可返回数据给调用者
	 * 
	 * @return 返回需要返回的数据
	 * @throws Throwable
	 *             异常处理封装
	 */
	T execute() throws Throwable;

}
