/*
 * A listener that passes each callback on to every listener added through addListener.
 */
package dravedor.erp.framework.data;

/**
 * 数据区监听管理：把数据区的初始化、销毁通知给已登记的监听
 */
public interface DataAreaListenerManager extends DataAreaListener {

	void addListener(DataAreaListener listener);
}
