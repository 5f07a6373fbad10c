/*
 * Keeps the data areas listed in DataArea.xml and drives their lifecycle. The list is read lazily
 * on first use; initDataAreas registers a Hibernate session factory per area and marks it Running,
 * and destroyDataAreas closes it and drops the list so the next use rereads the file. The same
 * object also switches the current thread's data area, keeping a per-thread stack of the areas it
 * replaced so nested start and end calls unwind in reverse order. The DataAreaListenerManager is
 * told of each initialization and destruction.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.DataAreaDestroy;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 数据区管理：数据区登记在&lt;baseDir&gt;/config/DataArea.xml的data-area-configuration/data-area[@name]，
 * 各数据区的配置为&lt;baseDir&gt;/config/dataArea/dataArea.&lt;名称&gt;.xml；没有DataArea.xml时没有数据区
 */
public class DataAreaManagerImpl implements DataAreaManager, DataAreaSwitcher {
	private static Logger log = Logger.getLogger(DataAreaManagerImpl.class);

	/**
	 * ThreadLocalManager key for the per-thread stack of data areas that startUsingDataArea
	 * replaced.
	 */
	private static final String SWITCH_STACK = "Dravedor_ERP_Data_Area_Switch_Stack";

	/**
	 * Map from name to data area; null until dataAreas() first reads the file, and null again
	 * after destroyDataAreas.
	 */
	private Map<String, DataArea> dataAreas;

	/**
	 * Synchronized, so concurrent first callers read the file only once. The LinkedHashMap keeps
	 * the file's order, so areas are initialized and destroyed in that order; a repeated name
	 * replaces the earlier entry but keeps its position. With no DataArea.xml the map is empty
	 * rather than null, so later calls do not reread.
	 */
	private synchronized Map<String, DataArea> dataAreas() {
		if (dataAreas == null) {
			Map<String, DataArea> loaded = new LinkedHashMap<>();
			File configDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getBaseDir(), "config");
			File file = new File(configDir, "DataArea.xml");
			if (file.isFile()) {
				List<Element> elements = FileUtils.readFileToDocument(file).getRootElement().selectNodes("./data-area-configuration/data-area");
				for (Element element : elements) {
					String name = element.attributeValue("name");
					// Example: the name main maps to config/dataArea/dataArea.main.xml under the
					// base directory.
					loaded.put(name, new DataArea(name, new File(configDir, String.format("dataArea/dataArea.%s.xml", name))));
				}
			} else {
				log.warn(String.format("数据区配置文件%s不存在", file.getAbsolutePath()));
			}
			dataAreas = loaded;
		}
		return dataAreas;
	}

	@Override
	public synchronized void initDataAreas() {
		for (DataArea dataArea : dataAreas().values()) {
			// Only Uninitialized areas are started, so calling this again skips areas already
			// Running.
			if (dataArea.getRunningStatus() != DataAreaRunningStatus.Uninitialized) {
				continue;
			}
			log.info(String.format("初始化数据区【%s】", dataArea.getName()));
			// If building the factory fails, the area stays Uninitialized and gets no listener
			// call, so a later initDataAreas tries it again.
			try {
				ObjectContainer.registerInstance(DravedorHibernateSessionFactory.class, dataArea.getName(),
						new DravedorHibernateSessionFactoryImpl(dataArea.getName()));
			} catch (Throwable e) {
				log.error(String.format("初始化数据区【%s】错误", dataArea.getName()), e);
				continue;
			}
			// Status is set before listeners run, so a listener already sees the area as Running.
			dataArea.setRunningStatus(DataAreaRunningStatus.Running);
			ObjectContainer.getInstance(DataAreaListenerManager.class).dataAreaInitialized(dataArea);
		}
	}

	@Override
	public synchronized void destroyDataAreas() {
		for (DataArea dataArea : dataAreas().values()) {
			// Only Running areas are torn down; areas whose start failed are skipped.
			if (dataArea.getRunningStatus() != DataAreaRunningStatus.Running) {
				continue;
			}
			log.info(String.format("销毁数据区【%s】", dataArea.getName()));
			try {
				// The destroy event is published before the factory is closed, so its handlers run
				// while the area's session factory is still open. A failure in either step is
				// logged and teardown goes on.
				ApplicationEventHelper.publishApplicationEvent(new DataAreaDestroy(dataArea.getName()));
				ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea.getName()).close();
			} catch (Throwable e) {
				log.warn(String.format("销毁数据区【%s】错误", dataArea.getName()), e);
			}
			// The status reset runs even when closing failed, leaving the area ready to be
			// initialized again.
			dataArea.setRunningStatus(DataAreaRunningStatus.Uninitialized);
			DataAreaHelper.clear(dataArea.getName());
			ObjectContainer.getInstance(DataAreaListenerManager.class).dataAreaDestroyed(dataArea);
		}
		// 重新初始化时重新读取数据区配置
		dataAreas = null;
	}

	@Override
	public DataArea getDataArea(String name) {
		// This may trigger the first load through dataAreas(); a name not in the map throws a
		// WARN-level ERPException.
		DataArea dataArea = dataAreas().get(name);
		if (dataArea == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("无效的数据区：%s", name));
		}
		return dataArea;
	}

	@Override
	public Collection<DataArea> getDataAreas() {
		// Read-only view of the current map's values. destroyDataAreas replaces the map, so a view
		// taken before that keeps showing the old entries.
		return Collections.unmodifiableCollection(dataAreas().values());
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		// Only a Running area can be entered; an unknown name already fails inside getDataArea.
		if (getDataArea(dataArea).getRunningStatus() != DataAreaRunningStatus.Running) {
			throw new ERPException(ERPExceptionType.WARN, String.format("数据区【%s】未初始化", dataArea));
		}
		// The replaced area, null when none was set, is pushed so endUsingDataArea can restore it.
		// Example: with A current, starting B pushes A and makes B current; ending B pops A back.
		switchStack().push((String) ThreadLocalManager.getProperty(DataAreaHelper.THREAD_DATA_AREA));
		ThreadLocalManager.setProperty(DataAreaHelper.THREAD_DATA_AREA, dataArea);
		// When the thread carries a Dravedor session id, the area is also stored as a thread
		// property under that id.
		String dravedorSessionId = ThreadLocalManager.getDravedorSessionId();
		if (dravedorSessionId != null) {
			ThreadLocalManager.setProperty(dravedorSessionId, dataArea);
		}
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		// Only the area currently in use can be ended, so nested uses must end innermost first.
		if (!dataArea.equals(ThreadLocalManager.getProperty(DataAreaHelper.THREAD_DATA_AREA))) {
			throw new ERPException(ERPExceptionType.WARN, String.format("当前线程未使用数据区【%s】", dataArea));
		}
		LinkedList<String> stack = switchStack();
		// An empty stack or a popped null means no area was in use before, so the property is
		// removed. Example: starting A with none set pushes null; ending A pops it and clears the
		// current area.
		String previous = stack.isEmpty() ? null : stack.pop();
		if (previous == null) {
			ThreadLocalManager.removeProperty(DataAreaHelper.THREAD_DATA_AREA);
		} else {
			ThreadLocalManager.setProperty(DataAreaHelper.THREAD_DATA_AREA, previous);
		}
	}

	@SuppressWarnings("unchecked")
	private static LinkedList<String> switchStack() {
		LinkedList<String> stack = (LinkedList<String>) ThreadLocalManager.getProperty(SWITCH_STACK);
		if (stack == null) {
			stack = new LinkedList<>();
			ThreadLocalManager.setProperty(SWITCH_STACK, stack);
		}
		return stack;
	}
}
