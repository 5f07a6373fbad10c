/*
 * Per-thread data area switching, implemented by DataAreaManagerImpl and registered under KEY by
 * DatabaseManager.
 */
package dravedor.erp.framework.data;

/**
 * 切换当前线程使用的数据区（框架内部使用，以专用键注册在对象容器中）
 */
public interface DataAreaSwitcher {
	String KEY = "6F8618FF-8B86-D011-B52D-00C06FC868FF";

	/**
	 * 当前线程开始使用数据区；线程上存在Dravedor会话标识时，该会话也固定使用此数据区
	 */
	void startUsingDataArea(String dataArea);

	/**
	 * 结束使用数据区，线程恢复为开始使用前的数据区
	 */
	void endUsingDataArea(String dataArea);
}
