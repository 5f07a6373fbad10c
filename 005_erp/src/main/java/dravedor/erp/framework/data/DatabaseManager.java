/*
 * Wires the data layer into ObjectContainer and releases JDBC resources when the web application
 * stops. registerObjects puts one DataAreaManagerImpl under both DataAreaManager and
 * DataAreaSwitcher, so area lookup and thread switching share the same loaded area map. The DAO,
 * RecIdManagerForTmp and NumSeqManager types are registered per data area, so each area gets its
 * own instance. contextDestroyed deregisters drivers and then stops the MySQL cleanup thread.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOImpl;
import dravedor.erp.gotmodel.table.GOTDravedorSession;
import dravedor.erp.gotmodel.table.NumSeqManager;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;

import com.mysql.cj.jdbc.AbandonedConnectionCleanupThread;

/**
 * 数据访问层的注册与释放
 */
public final class DatabaseManager {
	private static Logger log = Logger.getLogger(DatabaseManager.class);

	/**
	 * 注册数据区管理、数据区切换、数据区监听管理、DravedorSession实现及各数据区的DAO、临时表RecId生成、号码序列
	 */
	public static void registerObjects() {
		DataAreaManagerImpl dataAreaManager = new DataAreaManagerImpl();
		ObjectContainer.registerInstance(DataAreaManager.class, dataAreaManager);
		// Same instance as the line above, registered under the dedicated key instead of a plain
		// type lookup.
		ObjectContainer.registerInstance(DataAreaSwitcher.class, DataAreaSwitcher.KEY, dataAreaManager);
		ObjectContainer.registerInstance(DataAreaListenerManager.class, new DataAreaListenerManagerImpl());
		ObjectContainer.registerClass(DravedorSession.class, GOTDravedorSession.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(DAO.class, DAOImpl.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(RecIdManagerForTmp.class, RecIdManagerForTmp.class);
		DataAreaObjectContainer.registerMultiDataAreaObjects(NumSeqManager.class, NumSeqManager.class);
	}

	/**
	 * Web应用停止时注销本应用加载的JDBC驱动并停止MySQL驱动的连接清理线程，避免类加载器泄漏
	 */
	public static void contextDestroyed() {
		ClassLoader classLoader = DatabaseManager.class.getClassLoader();
		for (Driver driver : Collections.list(DriverManager.getDrivers())) {
			// Only drivers loaded by this class's own class loader are removed, so drivers of
			// other applications or the container stay registered. A deregistration failure is
			// logged and the loop moves on.
			if (driver.getClass().getClassLoader() == classLoader) {
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					log.warn(String.format("注销JDBC驱动%s错误", driver.getClass().getName()), e);
				}
			}
		}
		// Reached even when some drivers failed to deregister, because those errors are caught
		// inside the loop.
		AbandonedConnectionCleanupThread.checkedShutdown();
	}
}
