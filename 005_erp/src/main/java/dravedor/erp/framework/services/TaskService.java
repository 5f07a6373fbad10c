package dravedor.erp.framework.services;

/**
 * 客户端执行定时任务的服务
 */
public interface TaskService {
	/**
	 * 立即在当前数据区执行一次任务，仅admin组的用户可用
	 *
	 * @param taskClassName 实现{@link Runnable}的任务类名
	 */
	void runTask(String taskClassName);
}
