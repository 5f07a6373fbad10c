/*
 * Callback interface through which a database merge reports its start, each processed item,
 * failures and completion.
 */
package info.dravedor.got.merge;

/**
 * 合并数据库过程的进度监听
 */
public interface ProgressMonitor {

	void onStart();

	/**
	 * 处理了一项（发现差异或完成一项修改）
	 */
	void onWorked(String tableId, String tableName, String message);

	void onException(Throwable e);

	void onComplete();
}
