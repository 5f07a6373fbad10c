/*
 * Empty implementations of every ProgressMonitor callback, so a listener can extend this class and
 * override only the events it needs.
 */
package info.dravedor.got.merge;

/**
 * 进度监听适配器：各方法默认不做处理，按需覆盖
 */
public abstract class ProgressMonitorAdapter implements ProgressMonitor {

	@Override
	public void onStart() {
	}

	@Override
	public void onWorked(String tableId, String tableName, String message) {
	}

	@Override
	public void onException(Throwable e) {
	}

	@Override
	public void onComplete() {
	}
}
