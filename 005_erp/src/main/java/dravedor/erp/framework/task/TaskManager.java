package dravedor.erp.framework.task;

/**
 * 数据区的任务管理，每个数据区一个实例
 */
public interface TaskManager {
	/**
	 * 在数据区中执行任务，同一任务类在数据区内只创建一个实例
	 */
	void runTask(String dataArea, Class<?> taskClass);
}
