package dravedor.erp.framework.task;

/**
 * 任务范围
 */
public enum TaskScope {
	/** 在每个数据区中各执行一次 */
	EveryDataArea,
	/** 全局执行一次 */
	Global
}
