/*
 * Runs task classes inside a named data area. Each task instance is created once and reused from a
 * concurrent cache keyed by class.
 */
package dravedor.erp.framework.task;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManagerImpl implements TaskManager {
	private final Map<Class<?>, Runnable> tasks = new ConcurrentHashMap<>();

	@Override
	public void runTask(String dataArea, Class<?> taskClass) {
		// computeIfAbsent creates at most one instance per class in this manager.
		Runnable task = tasks.computeIfAbsent(taskClass, TaskFactoryImpl::createTask);
		DataAreaSwitcher switcher = ObjectContainer.getInstance(DataAreaSwitcher.class, DataAreaSwitcher.KEY);
		// The data area is switched in before the run and always switched back in finally, even if
		// the task throws.
		switcher.startUsingDataArea(dataArea);
		try {
			task.run();
		} finally {
			switcher.endUsingDataArea(dataArea);
		}
	}
}
