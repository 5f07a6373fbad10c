/*
 * Schedules recurring tasks on one daemon thread. A Global-scope task is instantiated once and run
 * directly. Any other scope runs the class through the TaskManager of each initialized data area
 * in turn. Every run is wrapped so an exception is logged instead of cancelling the schedule.
 * destroy stops the executor with shutdownNow.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaRunningStatus;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskFactoryImpl implements TaskFactory {
	private static Logger log = Logger.getLogger(TaskFactoryImpl.class);

	/**
	 * With a single thread, runs of all tasks happen one after another, so a slow task delays the
	 * others. Daemon status keeps the thread from blocking JVM exit.
	 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "DravedorERP-Task");
		thread.setDaemon(true);
		return thread;
	});

	@Override
	public void newTask(TaskScope scope, Class<?> taskClass, long delay, long period) {
		// For Global scope the instance is created here, so a class that is not Runnable fails
		// when scheduled, not at its first run.
		Runnable task = scope == TaskScope.Global ? createTask(taskClass) : () -> runInDataAreas(taskClass);
		// scheduleAtFixedRate suppresses all later runs after an uncaught exception, so each run
		// catches Throwable.
		executor.scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				log.warn(String.format("执行定时任务%s错误", taskClass.getName()), e);
			}
		}, delay, period, TimeUnit.MILLISECONDS);
	}

	@Override
	public void destroy() {
		executor.shutdownNow();
	}

	private void runInDataAreas(Class<?> taskClass) {
		for (DataArea dataArea : ObjectContainer.getInstance(DataAreaManager.class).getDataAreas()) {
			// Uninitialized data areas are skipped. A failure in one data area is logged and the
			// loop moves on to the next.
			if (dataArea.getRunningStatus() == DataAreaRunningStatus.Uninitialized) {
				continue;
			}
			try {
				ObjectContainer.getInstance(TaskManager.class, dataArea.getName()).runTask(dataArea.getName(), taskClass);
			} catch (Throwable e) {
				log.warn(String.format("在数据区%s中执行定时任务%s错误", dataArea.getName(), taskClass.getName()), e);
			}
		}
	}

	/**
	 * Package-visible so TaskManagerImpl can use it to build the instances it caches.
	 */
	static Runnable createTask(Class<?> taskClass) {
		Object task = ObjectContainer.newInstance(taskClass);
		if (!(task instanceof Runnable)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("定时任务类%s未实现Runnable", taskClass.getName()));
		}
		return (Runnable) task;
	}
}
