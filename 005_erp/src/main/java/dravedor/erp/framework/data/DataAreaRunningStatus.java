package dravedor.erp.framework.data;

/**
 * 数据区运行状态
 */
public enum DataAreaRunningStatus {
	/**
	 * 未初始化（或已销毁），数据访问组件不可用
	 */
	Uninitialized,
	/**
	 * 已初始化，运行中
	 */
	Running
}
