/*
 * Forwards each data area initialized or destroyed callback to every registered listener, in the
 * order they were added. Whatever one listener throws is caught and logged with the area name and
 * listener class, so the remaining listeners still run and the caller never sees the failure.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.logging.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataAreaListenerManagerImpl implements DataAreaListenerManager {
	private static Logger log = Logger.getLogger(DataAreaListenerManagerImpl.class);

	/**
	 * Copy-on-write, so listeners can be added while a notification loop runs; a loop walks the
	 * list as it was when it began, and a listener added twice is notified twice.
	 */
	private final List<DataAreaListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(DataAreaListener listener) {
		listeners.add(listener);
	}

	@Override
	public void dataAreaInitialized(DataArea dataArea) {
		for (DataAreaListener listener : listeners) {
			try {
				listener.dataAreaInitialized(dataArea);
			} catch (Throwable e) {
				log.warn(String.format("数据区【%s】初始化监听%s执行错误", dataArea.getName(), listener.getClass().getName()), e);
			}
		}
	}

	@Override
	public void dataAreaDestroyed(DataArea dataArea) {
		for (DataAreaListener listener : listeners) {
			try {
				listener.dataAreaDestroyed(dataArea);
			} catch (Throwable e) {
				log.warn(String.format("数据区【%s】销毁监听%s执行错误", dataArea.getName(), listener.getClass().getName()), e);
			}
		}
	}
}
