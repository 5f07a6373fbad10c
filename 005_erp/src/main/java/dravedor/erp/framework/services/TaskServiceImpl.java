/*
 * Lets an administrator run a task class on demand in the current data area. It checks that the
 * thread's session belongs to the admin group and loads the class through the current layer's
 * class loader. It then logs who ran the task and hands the class to that data area's TaskManager.
 */
package dravedor.erp.framework.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.util.ClassUtils;

public class TaskServiceImpl implements TaskService {
	private static Logger log = Logger.getLogger(TaskServiceImpl.class);

	@Override
	public void runTask(String taskClassName) {
		UserSession session = UserSession.current();
		// No session, or a group list without the exact entry "admin", is refused with a
		// warning-level ERPException before any class is loaded.
		if (session == null || !session.getUserGroups().contains("admin")) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无权执行任务：%s", taskClassName));
		}
		Class<?> taskClass;
		try {
			// A misspelled class name is reported here as a warning that names the class.
			taskClass = ClassUtils.getCurrentLayerClassLoader().loadClass(taskClassName);
		} catch (ClassNotFoundException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("任务类不存在：%s", taskClassName), e);
		}
		String dataArea = DataAreaHelper.getCurrentDataArea();
		log.info(String.format("用户%s在数据区%s中执行任务%s", session.getUserId(), dataArea, taskClassName));
		ObjectContainer.getInstance(TaskManager.class, dataArea).runTask(dataArea, taskClass);
	}
}
