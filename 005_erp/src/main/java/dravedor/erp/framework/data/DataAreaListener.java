/*
 * Callbacks run after a data area is initialized and after it is destroyed.
 */
package dravedor.erp.framework.data;

/**
 * 数据区初始化、销毁的监听
 */
public interface DataAreaListener {

	void dataAreaInitialized(DataArea dataArea);

	void dataAreaDestroyed(DataArea dataArea);
}
