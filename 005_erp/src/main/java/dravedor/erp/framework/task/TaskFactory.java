package dravedor.erp.framework.task;

/**
 * 定时任务工厂；任务类须实现{@link Runnable}
 */
public interface TaskFactory {
	/**
	 * 新建定时任务
	 * 
	 * @param delay 首次执行前的延迟（毫秒）
	 * @param period 执行间隔（毫秒）
	 */
	void newTask(TaskScope scope, Class<?> taskClass, long delay, long period);

	/**
	 * 停止所有任务
	 */
	void destroy();
}
